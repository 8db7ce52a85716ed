/*
 * Shared test helpers. Thrower and Sleeper are two misbehaving players. build writes a temporary
 * player folder, a workspace and a property file, using csv, write and jar to make the player CSVs
 * and a compiled jar player. sql and uids run statements on, and query, the contest database,
 * opening a new connection on each call. assertPages checks the result pages the contest writes.
 * build writes the player files first and the property file last.
 */
package org.milaren.contest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import jp.ne.kuramae.torix.util.DBConnector;

import org.milaren.client.base.smpl.SampleRoleAssignPlayer;
import org.milaren.common.data.Agent;
import org.milaren.common.data.Role;

/** Player folders, test players, database and page checks shared by the tests. */
public class Fixture {
	/**
	 * Throws on every vote; the tests match its message "thrown" in the exception listings.
	 */
	public static class Thrower extends SampleRoleAssignPlayer {
		@Override
		public Agent vote(List<Agent> aliveList) {
			throw new IllegalStateException("thrown");
		}
	}

	/**
	 * Sleeps 40 s in initialize. If the sleep is interrupted it stops early and still finishes
	 * initializing.
	 */
	public static class Sleeper extends SampleRoleAssignPlayer {
		@Override
		public void initialize(Agent me, Role role) {
			try {
				Thread.sleep(40000);
			} catch (InterruptedException e) {
			}
			super.initialize(me, role);
		}
	}

	/** root/players (p1, p2 good, p9 unbuildable, pt thrower; all: png NG, pj jar, a short CSV), root/workspace, root/contest.property. */
	public static void build(File root, boolean all) throws Exception {
		File dir = new File(root, "players"), ws = new File(root, "workspace");
		ws.mkdirs();
		// Each player is a CSV named after its id. p9 names a class that does not exist, so
		// building it fails.
		csv(dir, "p1", RandomAgent.class.getName());
		csv(dir, "p2", RandomAgent.class.getName());
		csv(dir, "p9", "no.such.Player");
		csv(dir, "pt", Thrower.class.getName());
		if (all) {
			csv(dir, "png", RandomAgent.class.getName());
			// png is an ordinary RandomAgent, so only its listing in ngplayer.dat sets it apart
			// from p1 and p2.
			write(new File(ws, "ngplayer.dat"), "png\n");
			csv(dir, "pj", "ext.JarPlayer");
			jar(root, new File(ws, "pj/player.jar"));
			// ps.csv has one blank line fewer than csv writes, so its class name is on the fifth
			// line instead of the sixth; PlayerFileCreateMainTest expects no ps entry.
			write(new File(dir, "ps.csv"), "ps\n\nname ps\n\n" + RandomAgent.class.getName() + "\n");
		}
		// Two games per set with a 1000 ms limit per call.
		property(new File(root, "contest.property"), 2, 1000);
	}

	public static void property(File file, int games, long timeLimit) throws Exception {
		// gameSets, players and cpu are fixed; only games and timelimit change from test to test.
		write(file, "gameSets=2\ngames=" + games + "\nplayers=15\ncpu=2\ntimelimit=" + timeLimit + "\n");
	}

	static void csv(File dir, String id, String cls) throws Exception {
		write(new File(dir, id + ".csv"), id + "\n\nname " + id + "\n\n\n" + cls + "\n");
	}

	static void write(File file, String text) throws Exception {
		// Creates any missing parent folders, so callers can write into fresh folders.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** ext.JarPlayer, compiled now and packed into jar: it is not on the class path. */
	static void jar(File root, File jar) throws Exception {
		// The source and the class output both go under root, which is not on the test class path.
		File src = new File(root, "src/ext/JarPlayer.java"), out = new File(root, "classes");
		write(src, "package ext; public class JarPlayer extends org.milaren.client.base.smpl.SampleRoleAssignPlayer {}");
		out.mkdirs();
		// Compiles against the test's own class path so SampleRoleAssignPlayer resolves; a return
		// value of 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), "-d", out.getPath(), src.getPath()));
		jar.getParentFile().mkdirs();
		JarOutputStream os = new JarOutputStream(new FileOutputStream(jar));
		// The jar holds only this one class entry and has no manifest.
		os.putNextEntry(new JarEntry("ext/JarPlayer.class"));
		os.write(Files.readAllBytes(new File(out, "ext/JarPlayer.class").toPath()));
		os.close();
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	public static void sql(String... statements) throws Exception {
		// Each statement runs in order on one statement object, and the connection is closed after
		// the last one.
		Connection con = DBConnector.getConnection("cedec2015");
		Statement st = con.createStatement();
		for (String s : statements) {
			st.execute(s);
		}
		con.close();
	}

	public static List<String> uids(String table) throws Exception {
		Connection con = DBConnector.getConnection("cedec2015");
		// distinct and order by uid let the tests compare the result with sorted lists such as
		// [p1, p2].
		ResultSet rs = con.createStatement().executeQuery("select distinct uid from " + table + " order by uid");
		List<String> list = new ArrayList<>();
		while (rs.next()) {
			list.add(rs.getString(1));
		}
		con.close();
		return list;
	}

	/** web/yyyyMMdd/index.html links a page per id and names p9; web/index.html links the day, in UTF-8. */
	public static void assertPages(File web, String day, String... ids) throws Exception {
		String index = read(new File(web, day + "/index.html"));
		for (String id : ids) {
			// Each id must be linked as "<id>.html'", ending with the attribute's closing single
			// quote, and must have its own page file.
			assertTrue(id, index.contains(id + ".html'"));
			assertTrue(id, new File(web, day + "/" + id + ".html").isFile());
		}
		// p9 never builds, yet its name must still appear on the day index.
		assertTrue(index, index.contains("name p9"));
		String top = read(new File(web, "index.html"));
		// The top page must link the day folder and contain the fixed Japanese results text.
		assertTrue(top, top.contains("href='" + day + "'") && top.contains("の結果"));
	}
}
