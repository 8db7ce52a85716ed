/*
 * Builds a table of win rates over time from the cedec2015 database. The constructor reads every
 * distinct result timestamp in ascending order, and main calls createMatrix once per timestamp,
 * passing it as both bounds so each call covers only the rows stored at exactly that instant.
 * getResultMap folds each uid's per-role rows into one PlayerResult. createMatrix then adds that
 * player's win rate under the row for the formatted time and the column for the uid. getException
 * and getClassFail read other tables over the same inclusive time range.
 */
package org.milaren.contest.bin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.kuramae.torix.util.CalendarTools;
import jp.ne.kuramae.torix.util.DBConnector;
import jp.ne.kuramae.torix.util.ResultMatrix;

import org.milaren.common.data.Role;
import org.milaren.contest.util.PlayerData;
import org.milaren.contest.util.PlayerResult;

public class ResultToMatrix {

	/**
	 * Database name passed to DBConnector by every query in this class.
	 */
	static final String DB_NAME = "cedec2015";
	/**
	 * Filled once by the constructor, in ascending order, with one entry per distinct time in the
	 * result table.
	 */
	List<Calendar> timeList = new ArrayList<>();
	/**
	 * Rows are keyed by the formatted time and columns by uid; only createMatrix adds to it.
	 */
	ResultMatrix<String, String> matrix;

	public static void main(String[] args) throws SQLException {
		ResultToMatrix resultToMatrix = new ResultToMatrix();
		for (Calendar time:resultToMatrix.getTimeList()) {
			resultToMatrix.createMatrix(time, time);
		}
		
		System.out.println(resultToMatrix.getMatrix());
	}

	public ResultToMatrix() throws SQLException {
		Connection con = DBConnector.getConnection(DB_NAME);
		Statement st = con.createStatement();
		// The group by yields each timestamp once, so each createMatrix call in main handles a
		// separate batch of rows.
		ResultSet rs= st.executeQuery("select time from result group by time order by time");
		while (rs.next()) {
			timeList.add(CalendarTools.toCalendar(rs.getTimestamp(1)));
		}
		con.close();
		matrix = new ResultMatrix<>();
	}
	
	
	public void createMatrix(Calendar from, Calendar to) throws SQLException {
		Map<String, PlayerResult> resultMap = getResultMap(from, to);
		String dateString = CalendarTools.toDateTime(from);
		for (String uid:resultMap.keySet()) {
			PlayerResult playerResult = resultMap.get(uid);
			// Players whose PlayerResult reports fewer than 800 games get nothing added at this
			// time, so no rate from a small sample enters the table.
			if (playerResult.getGameCount() < 800) {
				continue;
			}
			matrix.add(dateString, uid, playerResult.getWinRate());
		}
	}
	
	public Map<String, PlayerResult> getResultMap(Calendar from, Calendar to) throws SQLException {
		Connection con = DBConnector.getConnection(DB_NAME);
		// Both bounds are inclusive, so passing the same Calendar twice selects only the rows
		// whose time equals it.
		PreparedStatement ps = con.prepareStatement("select uid,name,role,win,count from result where time >= ? and time <= ?");
		ps.setTimestamp(1, new Timestamp(from.getTimeInMillis()));
		ps.setTimestamp(2, new Timestamp(to.getTimeInMillis()));
		ResultSet rs = ps.executeQuery();
		Map<String, PlayerResult> resultMap = new HashMap<>();
		while (rs.next()) {
			String uid = rs.getString(1);
			String name = rs.getString(2);
			String role = rs.getString(3);
			int win = rs.getInt(4);
			int count = rs.getInt(5);
			// A uid can return several rows, one per role; the first row creates the PlayerResult
			// with an empty class path, and later rows accumulate into it.
			if (!resultMap.containsKey(uid)) {
				resultMap.put(uid, new PlayerResult(new PlayerData("",name,uid)));
			}
			PlayerResult pr = resultMap.get(uid);
			// Role.valueOf throws IllegalArgumentException if the stored role text is not the
			// exact name of a Role constant.
			pr.addResult(Role.valueOf(role), win, count);
		}
		con.close();
		return resultMap;
	}

	public Map<String, ExceptionDetail> getException(Calendar from, Calendar to) throws SQLException {
		Connection con = DBConnector.getConnection(DB_NAME);
		PreparedStatement ps = con.prepareStatement("select uid,name,exception, detail from exception where time >= ? and time <= ?");
		ps.setTimestamp(1, new Timestamp(from.getTimeInMillis()));
		ps.setTimestamp(2, new Timestamp(to.getTimeInMillis()));
		ResultSet rs = ps.executeQuery();
		Map<String, ExceptionDetail> exceptionMap = new HashMap<>();
		while (rs.next()) {
			String uid = rs.getString(1);
			String name = rs.getString(2);
			String exception = rs.getString(3);
			String detail = rs.getString(4);
			// put replaces any earlier entry, so a uid with several exception rows keeps whichever
			// row the query returns last.
			exceptionMap.put(uid, new ExceptionDetail(uid,name,exception,detail));
		}
		con.close();
		return exceptionMap;
	}

	public Map<String, ClassFail> getClassFail(Calendar from, Calendar to) throws SQLException {
		Connection con = DBConnector.getConnection(DB_NAME);
		PreparedStatement ps = con.prepareStatement("select uid,name from classfail where time >= ? and time <= ?");
		ps.setTimestamp(1, new Timestamp(from.getTimeInMillis()));
		ps.setTimestamp(2, new Timestamp(to.getTimeInMillis()));
		ResultSet rs = ps.executeQuery();
		Map<String, ClassFail> failMap = new HashMap<>();
		while (rs.next()) {
			String uid = rs.getString(1);
			String name = rs.getString(2);
			// As in getException, a repeated uid keeps only the last row read.
			failMap.put(uid, new ClassFail(uid,name));
		}
		con.close();
		return failMap;
	}
	
	public List<Calendar> getTimeList() {
		return timeList;
	}

	public ResultMatrix<String, String> getMatrix() {
		return matrix;
	}
}
