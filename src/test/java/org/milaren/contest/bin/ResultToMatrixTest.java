package org.milaren.contest.bin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import jp.ne.kuramae.torix.util.DBConnector;

import org.junit.Test;
import org.milaren.contest.Fixture;

public class ResultToMatrixTest {
	@Test
	public void columnsOnlyForPlayersWith800Games() throws Exception {
		Fixture.sql("delete from result");
		Connection con = DBConnector.getConnection("cedec2015");
		PreparedStatement ps = con.prepareStatement("insert into result (uid, name, role, win, count, time) values(?,?,?,?,?,?)");
		Object[][] rows = { { "big", "VILLAGER", 200, 400 }, { "big", "WEREWOLF", 100, 400 }, { "small", "SEER", 500, 799 } };
		for (Object[] row : rows) {
			ps.setString(1, (String) row[0]);
			ps.setString(2, (String) row[0]);
			ps.setString(3, (String) row[1]);
			ps.setInt(4, (Integer) row[2]);
			ps.setInt(5, (Integer) row[3]);
			ps.setTimestamp(6, Timestamp.valueOf("2015-08-01 10:00:00"));
			ps.execute();
		}
		con.close();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ResultToMatrix.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("\tbig", buf.toString().split("\n")[0]);
	}
}
