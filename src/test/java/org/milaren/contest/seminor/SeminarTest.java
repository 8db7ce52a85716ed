/*
 * Runs three seminar starters on RandomAgent players and checks what they print or show. The first
 * test gives SeminarStarter a temporary player file that has more players than seats. It then
 * parses the count maps and the final table. The second test writes 04NIIPlayer.dat in the working
 * folder, calls SeminarContestStarter.main and compares the names shown in the window with the
 * names it wrote. The third swaps in its own static players table and checks each row that
 * SeminarContestTaskStarter prints. Each test restores System.out, the file or the table in a
 * finally block, and the last two delete the logs their run created.
 */
package org.milaren.contest.seminor;

import static org.junit.Assert.*;
import static org.milaren.contest.bin.LogViewerTest.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;

public class SeminarTest {
	/**
	 * Agent class written as the first field of every player row.
	 */
	static final String AGENT = "org.milaren.contest.RandomAgent";

	@Test
	public void seminarStarterSchedulesEvenlyAndChecksRoles() throws Exception {
		// Five werewolves: with six among 17 no even schedule exists (over five a game), start never ends.
		String[] roles = "SEER SEER MEDIUM MEDIUM BODYGUARD BODYGUARD POSSESSED POSSESSED WEREWOLF WEREWOLF WEREWOLF WEREWOLF WEREWOLF VILLAGER VILLAGER null null null".split(" ");
		// Both maps are keyed p0 to p17, and played starts every player at 0.
		Map<String, String> roleOf = new HashMap<>();
		Map<String, Integer> played = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < roles.length; i++) {
			roleOf.put("p" + i, roles[i]);
			played.put("p" + i, 0);
			// Each file row is agent class, role and name, with "null" written literally for the
			// three players without a role.
			sb.append(AGENT + "," + roles[i] + ",p" + i + "\n");
		}
		File file = File.createTempFile("players", ".dat");
		Files.write(file.toPath(), sb.toString().getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				// Fails the run once the buffer passes 1 << 22 bytes (4 MiB), so scheduling that
				// never ends stops the test instead of exhausting memory.
				if (count > 1 << 22) {
					throw new IllegalStateException("endless scheduling");
				}
				super.write(b, off, len);
			}
		};
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// The 40 passed to start is checked below as the least number of games every player
			// ends with.
			new SeminarStarter(15, new File(file.getParent(), "nolib"), file).start(40);
		} finally {
			System.setOut(out);
			file.delete();
		}
		String[] lines = buf.toString("UTF-8").split("\n");
		int games = -1, draws = 0, h = 0;
		for (int i = 0; i < lines.length; i++) {
			// The first all-digit line is taken as the number of games.
			if (games < 0 && lines[i].matches("\\d+")) {
				games = Integer.parseInt(lines[i]);
			}
			if (lines[i].startsWith("\t")) {
				// h ends on the last tab-led line, the header of the final table; the 18 player
				// rows follow it.
				h = i;
			}
			if (lines[i].startsWith("{")) {
				// the game counts after each draw: who went up was seated in a game
				Set<String> seated = new HashSet<>(), seatedRoles = new HashSet<>();
				for (String kv : lines[i].substring(1, lines[i].length() - 1).split(", ")) {
					String[] d = kv.split("=");
					// put returns the previous count, and != between that Integer and an int
					// unboxes, so values are compared rather than references; p3 going from 2 to 3
					// marks p3 as changed.
					if (played.put(d[0], Integer.valueOf(d[1])) != Integer.parseInt(d[1])) {
						seated.add(d[0]);
						seatedRoles.add(roleOf.get(d[0]));
					}
				}
				// A map equal to the previous one counts as no draw; every other map must have
				// exactly 15 changed players, covering all four special roles.
				if (!seated.isEmpty()) {
					draws++;
					assertEquals(15, seated.size());
					assertTrue(lines[i], seatedRoles.containsAll(Arrays.asList("SEER", "MEDIUM", "BODYGUARD", "POSSESSED")));
				}
			}
		}
		assertEquals(games, draws);
		List<String> cols = Arrays.asList(lines[h].split("\t"));
		double total = -1;
		for (int i = 0; i < roles.length; i++) {
			// Limit -1 keeps trailing empty cells, and an empty cell counts as 0.
			String[] cells = lines[h + 1 + i].split("\t", -1);
			double[] n = new double[cells.length];
			double sum = 0;
			for (int c = 1; c < cells.length; c++) {
				sum += n[c] = cells[c].isEmpty() ? 0 : Double.parseDouble(cells[c]);
			}
			// Every row must add up to the same total, so the schedule is even.
			assertTrue(cells[0], total < 0 || sum == total);
			total = sum;
			String role = roleOf.get(cells[0]);
			if (!role.equals("null")) {
				// A player with a role must have all its games in that role's column.
				assertEquals(cells[0], sum, n[cols.indexOf(role)], 0);
			}
		}
		assertTrue(total >= 40);
		// Each game seats 15, so 15 × games must equal total × 18; for example, 48 games give 720
		// seats, which is 40 per player.
		assertEquals(15.0 * games, total * roles.length, 0);
	}

	@Test
	public void seminarContestStarterShowsNames() throws Exception {
		List<String> names = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 15; i++) {
			names.add("name" + (char) ('A' + i));
			// Only the first three rows name a role (SEER, MEDIUM, WEREWOLF); the rest leave the
			// role field empty.
			sb.append(AGENT + "," + (i < 3 ? "SEER MEDIUM WEREWOLF".split(" ")[i] : "") + "," + names.get(i) + "\n");
		}
		File file = new File("04NIIPlayer.dat");
		// Saves any existing file so the finally block can restore it, or delete the file if there
		// was none.
		byte[] old = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		Files.write(file.toPath(), sb.toString().getBytes("UTF-8"));
		// Snapshot of the logs before the run, so that only logs created by this run are deleted.
		Set<File> before = logs();
		List<String> shown = new ArrayList<>();
		try {
			SeminarContestStarter.main(new String[0]);
			for (String line : frameText().split("\n")) {
				// Only lines holding a tab are player rows, and their first field is the name.
				if (line.contains("\t")) {
					shown.add(line.split("\t")[0]);
				}
			}
		} finally {
			if (old == null) {
				file.delete();
			} else {
				Files.write(file.toPath(), old);
			}
			delete(newLogs(before));
		}
		// The names were built in order A to O, so sorting makes the check order-free while still
		// requiring each name exactly once.
		Collections.sort(shown);
		assertEquals(names, shown);
	}

	@Test
	public void seminarContestTaskStarterPrintsWinsPerRow() throws Exception {
		String[] roles = {"SEER", "MEDIUM", "BODYGUARD", "POSSESSED", "WEREWOLF", "WEREWOLF", "VILLAGER", "VILLAGER", "VILLAGER", "VILLAGER", "VILLAGER", "VILLAGER", "VILLAGER", null, "null"};
		String[][] rows = new String[15][];
		Map<String, String> printed = new HashMap<>();
		for (int i = 0; i < 15; i++) {
			rows[i] = new String[] {AGENT, roles[i], "p" + i};
			printed.put("p" + i, i < 13 ? roles[i] : "");
		}
		// players is static, so it is restored in the finally block.
		String[][] saved = SeminarContestStarter.players;
		SeminarContestStarter.players = rows;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		Set<File> before = logs();
		try {
			SeminarContestTaskStarter.main(new String[0]);
		} finally {
			System.setOut(out);
			SeminarContestStarter.players = saved;
			delete(newLogs(before));
		}
		Map<String, Integer> wins = new HashMap<>();
		for (String line : buf.toString("UTF-8").split("\n")) {
			// Progress lines of the form n/1000 are skipped; every other line must be name, role
			// and wins.
			if (!line.matches("\\d+/1000")) {
				String[] f = line.split("\t", -1);
				assertEquals(line, 3, f.length);
				assertEquals(line, printed.get(f[0]), f[1]);
				wins.put(f[0], Integer.valueOf(f[2]));
				// Each player's wins must lie between 1 and 1000.
				assertTrue(line, wins.get(f[0]) >= 1 && wins.get(f[0]) <= 1000);
			}
		}
		// A player whose role is null must still be printed.
		assertTrue(wins.containsKey("p13"));
		// a seer and a werewolf: one of their teams wins each game
		assertEquals(1000, wins.get("p0") + wins.get("p4"));
	}
}
