/*
 * Builds static HTML result pages for a contest from the database tables result, exception and
 * classfail. The constructor loads every distinct result time in ascending order. main takes the
 * first time after today's midnight and the latest time. createWeb turns that span into a dated
 * directory holding a ranking page and one page per player, and createIndex then links every dated
 * directory from a top page. createIndex must run after createWeb, since only createWeb sets
 * outputDir.
 */
package org.milaren.contest.bin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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
import java.util.TreeMap;

import jp.ne.kuramae.torix.util.CalendarTools;
import jp.ne.kuramae.torix.util.DBConnector;
import jp.ne.kuramae.torix.util.LineReader;
import jp.ne.kuramae.torix.util.Sorter;

import org.milaren.common.data.Role;
import org.milaren.contest.util.PlayerData;
import org.milaren.contest.util.PlayerResult;

public class DBtoHtml {
	private static final String DB_NAME = "cedec2015";
	File tmplDir;
	File defaultOutputDir;
	/**
	 * Dated subdirectory of defaultOutputDir; it stays null until createWeb sets it, and both
	 * write and getResultDateList resolve their paths from it.
	 */
	File outputDir;
	/**
	 * Distinct result times in ascending order, loaded once by the constructor.
	 */
	List<Calendar> timeList;

	public static void main(String[] args) throws SQLException, IOException {
		String output = "result";
		String tmpl = "tmpl";
		// Both arguments are needed: with fewer, a single argument included, both defaults are
		// used.
		if (args.length >= 2) {
			output = args[0];
			tmpl = args[1];
		}
		DBtoHtml dbToHTML = new DBtoHtml(output, tmpl);
		List<Calendar> dateList = dbToHTML.getTimeList();
		Calendar from = null;
		Calendar today = CalendarTools.toMidnight(Calendar.getInstance());
		// first recorded time after today's midnight
		for (Calendar date : dateList) {
			if (from == null && date.after(today)) {
				from = date;
			}
		}
		// No result since today's midnight, an empty table included: there is no day page to write.
		if (from == null) {
			System.err.println("No results since " + CalendarTools.toDateTime(today));
			return;
		}
		// The query sorts times ascending, so the last element is the latest run; the list cannot
		// be empty here because from was found in it.
		dbToHTML.createWeb(from, dateList.get(dateList.size() - 1));
		dbToHTML.createIndex();
	}

	public DBtoHtml(String outputDir, String tmplDir) throws SQLException {
		defaultOutputDir = new File(outputDir);
		this.tmplDir = new File(tmplDir);
		defaultOutputDir.mkdirs();
		timeList = new ArrayList<Calendar>();
		Connection con = DBConnector.getConnection(DB_NAME);
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("select time from result group by time order by time");
		while (rs.next()) {
			timeList.add(CalendarTools.toCalendar(rs.getTimestamp(1)));
		}
		con.close();
	}

	public void createIndex() throws IOException {
		String indexTemplate = readTemplate("top.tmpl");
		String indexHtml = String.format(indexTemplate, getResultDateList());
		// fileName is resolved against outputDir, so ../index.html lands in defaultOutputDir, next
		// to the dated directories it links to.
		write(indexHtml, "../index.html");
	}

	public void createWeb(Calendar from, Calendar to) throws SQLException, IOException {
		Map<String, PlayerResult> resultMap = getResultMap(from, to);
		// Exceptions and class failures are read only at the exact latest time, while results
		// cover the whole span from the day's first run.
		Map<String, ExceptionDetail> exceptionMap = getException(to, to);
		Map<String, ClassFail> failMap = getClassFail(to, to);
		// A player with an exception loses its result entry, so it gets only the exception row and
		// page; otherwise both loops below would write the same uid file and the exception page
		// would replace the result page.
		resultMap.keySet().removeAll(exceptionMap.keySet());
		String dateString = CalendarTools.toDateString(from);
		// Dashes and slashes are stripped so the directory name can pass the all-digit check in
		// getResultDateList.
		outputDir = new File(defaultOutputDir + "/" + dateString.replaceAll("[-/]", ""));
		outputDir.mkdirs();

		String table = createMainTable(resultMap, exceptionMap, failMap);
		String indexTemplate = readTemplate("index.tmpl");
		// The template is filled by String.format with the date twice, then the table, so a
		// literal percent sign in it has to be written as %%.
		String indexHtml = String.format(indexTemplate, dateString, dateString, table);
		write(indexHtml, "index.html");

		for (String player : resultMap.keySet()) {
			String resultTemplate = readTemplate("result.tmpl");
			PlayerResult pr = resultMap.get(player);
			String title = dateString + "の" + player;
			String resultHtml = String.format(resultTemplate, title, title, getResultTable(pr));
			write(resultHtml, player + ".html");
		}
		for (String player : exceptionMap.keySet()) {
			String exceptionTemplate = readTemplate("exception.tmpl");
			ExceptionDetail ed = exceptionMap.get(player);
			String title = dateString + "の" + player;
			// The text is escaped before line breaks become <br>, so the tags added here survive;
			// each \r and each \n is replaced on its own, so a \r\n pair yields two <br> tags.
			String exceptionHtml = String.format(exceptionTemplate, title, title, escapeHtml(ed.getDetail()).replaceAll("[\r\n]", "<br>\n"));
			write(exceptionHtml, player + ".html");
		}
	}

	private String getResultTable(PlayerResult pr) {
		StringBuffer buf = new StringBuffer();
		buf.append("<table>\n");
		buf.append("<tr><th>役職</th><th>勝率</th></tr>\n");
		for (Role role : Role.values()) {
			// FREEMASON gets no row; every other role appears in enum order with its rate to three
			// decimals, so 0.5 shows as 0.500.
			if (role == Role.FREEMASON) {
				continue;
			}
			buf.append(String.format("<tr><td>%s</td><td>%.3f</td></tr>\n", role, pr.getWinRate(role)));
		}
		buf.append("</table>\n");
		return buf.toString();
	}

	private String getResultDateList() {
		Map<String, String> linkMap = new TreeMap<String, String>();
		// The parent of outputDir is defaultOutputDir, so this scans every dated directory written
		// so far, not just the current one.
		for (File dir : outputDir.getParentFile().listFiles()) {
			if (!dir.isDirectory() || dir.getName().equals("css")) {
				continue;
			}
			String d = dir.getName();
			// Only names of eight or more digits are kept, and the label uses the first eight, so
			// a directory named 12345678 shows as 1234/56/78; the TreeMap orders links by
			// ascending name.
			if (d.length() < 8 || !d.matches("\\d+")) {
				continue;
			}
			StringBuffer buf = new StringBuffer();
			buf.append(d.substring(0, 4));
			buf.append("/");
			buf.append(d.substring(4, 6));
			buf.append("/");
			buf.append(d.substring(6, 8));
			linkMap.put(dir.getName(), buf.toString());
		}
		StringBuffer buf = new StringBuffer();
		buf.append("<ul>");
		for (String key : linkMap.keySet()) {
			buf.append(String.format("<li><a href='%s'>%sの結果</a></li>\n", key, linkMap.get(key)));
		}
		buf.append("</ul>");
		return buf.toString();
	}

	private void write(String html, String fileName) throws IOException {
		// Written as UTF-8, the encoding the templates are read in and the pages declare.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDir.getAbsolutePath() + "/" + fileName), "UTF-8"));
		bw.append(html);
		bw.close();
	}

	private String readTemplate(String fileName) throws IOException {
		StringBuffer buf = new StringBuffer();
		// Every line, the last included, is followed by a newline.
		for (String line : LineReader.read(tmplDir.getAbsolutePath() + "/" + fileName, "UTF-8")) {
			buf.append(line);
			buf.append("\n");
		}
		return buf.toString();
	}

	// escapes HTML special characters; null stays null
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// & is replaced first; done later, it would turn the ampersands of the entities just added
		// into &amp;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
				.replace("\"", "&quot;");
	}

	private String createMainTable(Map<String, PlayerResult> resultMap, Map<String, ExceptionDetail> exceptionMap,
			Map<String, ClassFail> failMap) {
		StringBuffer buf = new StringBuffer();
		buf.append("<table>\n");
		Sorter<PlayerResult, Double> sorter = new Sorter<>();
		for (PlayerResult pr : resultMap.values()) {
			sorter.put(pr, pr.getWinRate());
		}
		int rank = 1;
		// rank counts up from 1 in the order getReverseList returns; exception and class-failure
		// rows follow without a rank, leaving the first cell empty.
		for (PlayerResult pr : sorter.getReverseList()) {
			buf.append(toTable(pr, rank));
			rank++;
		}
		for (ExceptionDetail ed : exceptionMap.values()) {
			buf.append(toTable(ed));
		}
		for (ClassFail cf : failMap.values()) {
			buf.append(toTable(cf));
		}

		buf.append("</table>\n");
		return buf.toString();
	}

	private String toTable(ExceptionDetail ed) {
		// Links to the page that the exception loop in createWeb writes under the uid; the third
		// cell holds the exception text.
		return String.format("<tr><td></td><td><a href='%s.html'>%s</a></td><td>%s</td></tr>\n", ed.getUid(),
				escapeHtml(ed.getName()), escapeHtml(ed.getException()));
	}

	private String toTable(ClassFail cf) {
		// Class failures get no page of their own, so the name is not a link.
		return String.format("<tr><td></td><td>%s</td><td>プレイヤークラス作成失敗</td></tr>\n", escapeHtml(cf.getName()));
	}

	private String toTable(PlayerResult pr, int rank) {
		PlayerData pd = pr.getPlayerData();
		return String.format("<tr><td>%d</td><td><a href='%s.html'>%s</a></td><td>%.3f</td></tr>\n", rank, pd.getId(),
				escapeHtml(pd.getName()), pr.getWinRate());
	}

	public Map<String, PlayerResult> getResultMap(Calendar from, Calendar to) throws SQLException {

		Connection con = DBConnector.getConnection(DB_NAME);
		PreparedStatement ps = con
				.prepareStatement("select uid,name,role,win,count from result where time >= ? and time <= ?");
		ps.setTimestamp(1, new Timestamp(from.getTimeInMillis()));
		ps.setTimestamp(2, new Timestamp(to.getTimeInMillis()));
		ResultSet rs = ps.executeQuery();
		Map<String, PlayerResult> resultMap = new HashMap<String, PlayerResult>();
		while (rs.next()) {
			String uid = rs.getString(1);
			String name = rs.getString(2);
			String role = rs.getString(3);
			int win = rs.getInt(4);
			int count = rs.getInt(5);
			if (!resultMap.containsKey(uid)) {
				resultMap.put(uid, new PlayerResult(new PlayerData("", name, uid)));
			}
			PlayerResult pr = resultMap.get(uid);
			// Role.valueOf throws IllegalArgumentException for a role text that names no constant,
			// ending the whole run.
			pr.addResult(Role.valueOf(role), win, count);
		}
		con.close();
		return resultMap;
	}

	public Map<String, ExceptionDetail> getException(Calendar from, Calendar to) throws SQLException {
		Connection con = DBConnector.getConnection(DB_NAME);
		PreparedStatement ps = con
				.prepareStatement("select uid,name,exception, detail from exception where time >= ? and time <= ?");
		ps.setTimestamp(1, new Timestamp(from.getTimeInMillis()));
		ps.setTimestamp(2, new Timestamp(to.getTimeInMillis()));
		ResultSet rs = ps.executeQuery();
		Map<String, ExceptionDetail> exceptionMap = new HashMap<>();
		while (rs.next()) {
			String uid = rs.getString(1);
			String name = rs.getString(2);
			String exception = rs.getString(3);
			String detail = rs.getString(4);
			// A uid found in several rows keeps only the last row read.
			exceptionMap.put(uid, new ExceptionDetail(uid, name, exception, detail));
		}
		con.close();
		return exceptionMap;
	}
	public Map<String,ClassFail> getClassFail(Calendar from, Calendar to) throws SQLException {
		Connection con = DBConnector.getConnection(DB_NAME);
		PreparedStatement ps = con
				.prepareStatement("select uid,name from classfail where time >= ? and time <= ?");
		ps.setTimestamp(1, new Timestamp(from.getTimeInMillis()));
		ps.setTimestamp(2, new Timestamp(to.getTimeInMillis()));
		ResultSet rs = ps.executeQuery();
		Map<String, ClassFail> failMap = new HashMap<>();
		while (rs.next()) {
			String uid = rs.getString(1);
			String name = rs.getString(2);
			// As in getException, a repeated uid keeps only the last row read.
			failMap.put(uid, new ClassFail(uid, name));
		}
		con.close();
		return failMap;
	}

	public List<Calendar> getTimeList() {
		// Returns the field itself, so changes by a caller show up in this object.
		return timeList;
	}
}
