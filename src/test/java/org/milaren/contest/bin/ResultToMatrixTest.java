/*
 * Tests the database tools against a result table that holds only rows from an earlier day.
 * ResultToMatrix must give a column only to a player with enough games, and DBtoHtml must write no
 * page.
 */
package org.milaren.contest.bin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import jp.ne.kuramae.torix.util.DBConnector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.milaren.contest.Fixture;

/** The database tools on results of an earlier day only. */
public class ResultToMatrixTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void oldResults() throws Exception {
		// Runs before each test, so the result table holds only the three rows below.
		Fixture.sql("delete from result");
		Connection con = DBConnector.getConnection("cedec2015");
		PreparedStatement ps = con.prepareStatement("insert into result (uid, name, role, win, count, time) values(?,?,?,?,?,?)");
		// Each row is uid (also used as name), role, wins and count. big totals 800 games over two
		// roles; small has 799 in one.
		Object[][] rows = { { "big", "VILLAGER", 200, 400 }, { "big", "WEREWOLF", 100, 400 }, { "small", "SEER", 500, 799 } };
		for (Object[] row : rows) {
			ps.setString(1, (String) row[0]);
			ps.setString(2, (String) row[0]);
			ps.setString(3, (String) row[1]);
			ps.setInt(4, (Integer) row[2]);
			ps.setInt(5, (Integer) row[3]);
			// A fixed timestamp in the past, so no row counts as today's.
			ps.setTimestamp(6, Timestamp.valueOf("2015-08-01 10:00:00"));
			ps.execute();
		}
		con.close();
	}

	@Test
	public void columnsOnlyForPlayersWith800Games() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ResultToMatrix.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The first line is a tab followed by the column uids. Only big, with 800 games, gets a
		// column; small, with 799, does not.
		assertEquals("\tbig", buf.toString().split("\n")[0]);
	}

	@Test
	public void dbToHtmlWritesNoDayPageWithoutTodaysResults() throws Exception {
		File out = tmp.newFolder();
		DBtoHtml.main(new String[] { out.getPath(), "tmpl" });
		// With no rows from today, not even the top index.html is written.
		assertFalse(new File(out, "index.html").exists());
	}
}
