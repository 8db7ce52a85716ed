/*
 * Runs a contest among players described by CSV files in the data directory, stores per-role
 * results and exceptions in database tables, writes dated HTML result pages and prints a
 * tab-separated ranking. getPlayerDataList fills three player lists: players that can run, players
 * whose class cannot be built, and players banned by the NG file. start creates the PreContest
 * held in preContest and reruns all tasks until one pass succeeds. save, outputResultPage and
 * toCSV then read results and exceptions from that same PreContest, and startTime stamps the
 * database rows and the page heading.
 */
package org.milaren.contest.bin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.ne.kuramae.torix.util.CalendarTools;
import jp.ne.kuramae.torix.util.Counter;
import jp.ne.kuramae.torix.util.DBConnector;
import jp.ne.kuramae.torix.util.LineReader;
import jp.ne.kuramae.torix.util.ProcessTime;
import jp.ne.kuramae.torix.util.Sorter;

import org.milaren.common.data.Role;
import org.milaren.contest.ContestTask;
import org.milaren.contest.PlayerFactory;
import org.milaren.contest.PreContest;
import org.milaren.contest.util.PlayerData;
import org.milaren.contest.util.PlayerResult;

public class FinalStarter {
	/**
	 * Name of a file in the workspace holding one player id per line; getPlayerDataList moves each
	 * player whose id equals a line into unablePlayerDataList.
	 */
	private static final String NG_FILE = "ngplayer.dat";
	File contestPropertyFile;
	File dataDir;
	File workspace;
	/**
	 * Players whose class the PlayerFactory reports as enabled; lazily filled by getPlayerDataList
	 * and never handed out directly, only as copies.
	 */
	List<PlayerData> playerDataList;
	/**
	 * Players read from a valid CSV whose class PlayerFactory.isEnable rejected; listed in the
	 * result table as failed class creation.
	 */
	List<PlayerData> failPlayerDataList;
	List<PlayerData> unablePlayerDataList;
	private PreContest preContest;
	private File failAgentFile;
	/**
	 * Captured at construction and shared by every database row and the page heading of one run.
	 */
	Calendar startTime;

	public static void main(String[] args) throws IOException, SQLException {

		// Four arguments are needed: contest property file, player data directory, workspace and
		// HTML output directory.
		if (args.length < 4) {
			System.err
					.println("Usage: ContestStarter contest.property playerDir workspace web_dir");
			return;
		}
		// Times the whole run; getProcessTime is divided by 1000.0 and printed with three decimals
		// as seconds.
		ProcessTime pt = new ProcessTime();
		File contestPropertyFile = new File(args[0]);
		File dataDir = new File(args[1]);
		File workspace = new File(args[2]);
		File webDir =  new File(args[3]);
		

		// The first three arguments build the starter and web_dir receives the pages. start must run
		// first, because save, outputResultPage and toCSV read the PreContest that start creates.
		FinalStarter contestStarter = new FinalStarter(contestPropertyFile,
				dataDir, workspace);
		contestStarter.start();
		contestStarter.save();
		contestStarter.outputResultPage(webDir);
		String csv = contestStarter.toCSV();
		System.out.println(csv);
		System.out.printf("Time to finish %.3f\n",
				pt.getProcessTime() / 1000.0);
		// Force stop
		System.exit(0);
	}

	public FinalStarter(File contestPropertyFile, File dataDir, File workspace) {
		this.contestPropertyFile = contestPropertyFile;
		this.dataDir = dataDir;
		this.workspace = workspace;
		playerDataList = new ArrayList<PlayerData>();
		failPlayerDataList = new ArrayList<PlayerData>();
		unablePlayerDataList = new ArrayList<PlayerData>();
		startTime = Calendar.getInstance();
		// Clears only the seconds field; milliseconds are kept.
		startTime.set(Calendar.SECOND, 0);
		failAgentFile = new File(dataDir.getAbsolutePath() + "/failAgent.dat");
	}

	/**
	 * Has no retry limit: the loop ends only when PreContest.start returns true or something
	 * throws. Each pass builds a fresh task list from the PreContest's current player list, game
	 * sets and games. After success it prints each timeout candidate with its count.
	 */
	public void start() throws IOException {
		ProcessTime pt = new ProcessTime();
		// This local list shadows the field; it is a copy, so PreContest does not share the
		// starter's own list.
		List<PlayerData> playerDataList = getPlayerDataList();
		for (PlayerData pd : playerDataList)
			System.out.printf("%s\t%s\t%s\n", pd.getId(), pd.getName(),
					pd.getClsPath());
		preContest = new PreContest(contestPropertyFile, playerDataList,
				workspace);
		System.out.println("Players:" + preContest.getPlayerDataList().size());
		System.out.println("games:" + preContest.getGames());
		System.out.println("gameSets:" + preContest.getGameSets());
		int tryNum = 1;
		while (true) {
			System.out.println("============================================");
			System.out.println("Start process:" + tryNum);
			pt.show();
			System.out.println(preContest.getPlayerDataList().size()
					+ " agents");
			for (PlayerData pd : preContest.getPlayerDataList())
				System.out.printf("%s\t%s\t%s\n", pd.getClsPath(), pd.getId(),
						pd.getName());
			List<ContestTask> taskList = preContest.getTaskList(
					preContest.getGameSets(), preContest.getGames());
			System.out.println("tasks:" + taskList.size());
			boolean success = preContest.start(taskList);
			if (success) {
				Counter<PlayerData> timeoutCandidate = preContest
						.getTimeoutCandidate();
				for (PlayerData pd : timeoutCandidate)
					System.out.printf("%s\t%d\n", pd, timeoutCandidate.get(pd));
				return;
			}
			tryNum++;
		}
	}

	public void save() throws SQLException, IOException {
		Connection con = DBConnector.getConnection("cedec2015");
		// Read-only mode is switched off because the method creates tables and inserts rows.
		con.setReadOnly(false);
		Statement st = con.createStatement();
		// Copies the column layout of the existing result table; nothing happens when final
		// already exists.
		st.execute("create table if not exists final like result");
		PreparedStatement ps = con
				.prepareStatement("insert into final (uid, name, role, win, count, time) values(?,?,?,?,?,?)");
		Map<PlayerData, List<Throwable>> exceptionMap = preContest
				.getPlayerExceptionMap();
		for (PlayerData pd : preContest.getPlayerDataList()) {
			// A player with any recorded exception gets no result rows; such players are written
			// only to final_exception below.
			if (exceptionMap.containsKey(pd))
				continue;
			PlayerResult pr = preContest.getPlayerResultMap().get(pd);
			if (pr == null)
				continue;
			ps.setString(1, pd.getId());
			ps.setString(2, pd.getName());
			// Writes one row per role except FREEMASON. Parameters 1 and 2 are set once per player
			// and reused for every role row.
			for (Role role : Role.values()) {
				if (role == Role.FREEMASON)
					continue;
				ps.setString(3, role.toString());
				ps.setInt(4, pr.getWinCount(role));
				ps.setInt(5, pr.getGameCount(role));
				ps.setTimestamp(6, new Timestamp(startTime.getTimeInMillis()));
				ps.execute();
			}
		}
		st.execute("create table if not exists final_exception like exception");
		PreparedStatement eps = con
				.prepareStatement("insert into final_exception (uid, name, exception, detail, time) values(?,?,?,?,?)");
		// One row is inserted per Throwable, so a player with three exceptions gets three rows
		// sharing the same timestamp.
		for (PlayerData pd : exceptionMap.keySet()) {
			eps.setString(1, pd.getId());
			eps.setString(2, pd.getName());
			for (Throwable e : exceptionMap.get(pd)) {
				String detail = getExceptionDetail(e);
				eps.setString(3, e.toString());
				eps.setString(4, detail);
				eps.setTimestamp(5, new Timestamp(startTime.getTimeInMillis()));
				eps.execute();
			}
		}
		con.close();
	}

	/**
	 * Renders the stack trace as text for the database and collapses each run of CR and LF
	 * characters into one newline, so "a\r\n\r\nb" becomes "a\nb".
	 */
	protected String getExceptionDetail(Throwable e) {
		StringBuffer buf = new StringBuffer();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		buf.append(sw.toString().replaceAll("[\n\r]+", "\n"));
		pw.close();
		return buf.toString();
	}

	/**
	 * Loading runs only while playerDataList is empty, so if the first call finds no enabled
	 * player, the next call scans the directory again and adds rejected players to
	 * failPlayerDataList a second time. Each call returns a new copy of the list.
	 */
	public List<PlayerData> getPlayerDataList() throws IOException {
		if (playerDataList.isEmpty()) {
			PlayerFactory factory = new PlayerFactory(workspace);
			// dataDir must be an existing directory; listFiles returns null otherwise and the loop
			// throws NullPointerException.
			for (File file : dataDir.listFiles()) {
				if (!file.getName().endsWith(".csv"))
					continue;
				PlayerData playerData = readPlayerData(file);
				// CSV files with fewer than six lines are skipped silently and appear in no list.
				if (playerData == null)
					continue;
				if (factory.isEnable(playerData))
					playerDataList.add(playerData);
				else
					failPlayerDataList.add(playerData);
			}
			// If reading the NG file throws IOException, the stack trace is printed and every
			// player is kept.
			try {
				// Each NG line is compared exactly, without trimming, against player ids. Only the
				// first matching player is removed before moving on to the next line, so two
				// players sharing an id need two equal lines.
				nextNgLine: for (String line : LineReader.read(workspace + "/"
						+ NG_FILE)) {
					for (Iterator<PlayerData> it = playerDataList.iterator(); it
							.hasNext();) {
						PlayerData pd = it.next();
						if (pd.getId().equals(line)) {
							it.remove();
							System.err.println(pd + " is NG player");
							unablePlayerDataList.add(pd);
							continue nextNgLine;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<PlayerData>(playerDataList);
	}

	private PlayerData readPlayerData(File file) throws IOException {
		List<String> dataList = new ArrayList<String>();
		for (String line : LineReader.read(file, "UTF-8")) {
			dataList.add(line);
		}
		if (dataList.size() > 5)
			return new PlayerData(dataList.get(5), dataList.get(2),
					dataList.get(0));
		return null;
	}

	/**
	 * Unlike getResultTable, players with exceptions are still ranked here if they have a result.
	 * Rank counts only the lines actually written, so skipped players leave no gaps.
	 */
	public String toCSV() {
		StringBuffer buf = new StringBuffer();
		Sorter<PlayerData, Double> scoreSorter = new Sorter<PlayerData, Double>();
		for (PlayerData pd : preContest.getPlayerDataList()) {
			PlayerResult pr = preContest.getPlayerResultMap().get(pd);
			if (pr == null)
				continue;
			scoreSorter.put(pd, pr.getWinRate());
		}
		int rank = 1;
		// Order comes from Sorter.getReverseList over the win rates collected above; only players
		// with a result were put in.
		for (PlayerData pd : scoreSorter.getReverseList()) {
			PlayerResult pr = preContest.getPlayerResultMap().get(pd);
			if (pr == null)
				continue;
			buf.append(String.format("%d\t%s\t%.3f\n", rank, pd.getName(),
					pr.getWinRate()));
			rank++;
		}
		Map<PlayerData, List<Throwable>> exceptionMap = preContest
				.getPlayerExceptionMap();
		for (PlayerData pd : exceptionMap.keySet()) {
			List<Throwable> exceptionList = exceptionMap.get(pd);
			// A player mapped to an empty list is skipped; otherwise the line shows only the first
			// Throwable, e.g. "\tname\tjava.io.IOException: msg".
			if (exceptionList.isEmpty())
				continue;
			buf.append(String.format("\t%s\t%s\n", pd.getName(),
					exceptionList.get(0)));
		}
		return buf.toString();
	}


	
	/**
	 * 結果ページを出力
	 * 
	 * @param htmlDir htmlディレクトリ
	 * @throws IOException 入出力に異常があった場合
	 */
	public void outputResultPage(File htmlDir) throws IOException {
		// The directory name is the current date with its slashes removed, so a rerun on the same
		// day overwrites that day's pages. The heading below uses startTime instead.
		String date = CalendarTools.toDateString(Calendar.getInstance()).replaceAll("\\/", "");
		File outputDir = new File(htmlDir + "/" + date);
		outputDir.mkdirs();
		String table = getResultTable();
		StringBuffer index = new StringBuffer();
		index.append(String
				.format(HEADER, "結果"));
		index.append(String.format("<h1>%s現在の結果</h1>", CalendarTools.toDateTime(startTime)));
		index.append(table);
		index.append(INDEX_TAIL);
		write(index.toString(), outputDir.getAbsolutePath() + "/index.html");

		for (PlayerData pd : preContest.getPlayerDataList()) {
			// Players without results, who have no row in the table either, get no page.
			if (preContest.getPlayerResultMap().get(pd) == null)
				continue;
			File pageFile = getPlayerPageFile(outputDir, pd);
			if (pageFile == null)
				continue;
			String detail = getDetail(pd);
			StringBuffer html = new StringBuffer();
			html.append(String.format(HEADER,String.format("%sの結果詳細",escapeHtml(pd.getName()))));
			html.append(detail);
			html.append(TAIL);
			write(html.toString(), pageFile.getAbsolutePath());
		}
		Map<PlayerData, List<Throwable>> playerExceptionMap = preContest
				.getPlayerExceptionMap();
		// A player with both a result and exceptions ends up with the exception page, because this
		// loop writes the same file name after the loop above.
		for (PlayerData pd : playerExceptionMap.keySet()) {
			File pageFile = getPlayerPageFile(outputDir, pd);
			if (pageFile == null)
				continue;
			String detail = getExceptionDetail(pd);
			StringBuffer html = new StringBuffer();
			html.append(String.format(HEADER,String.format("%sの結果詳細",escapeHtml(pd.getName()))));
			html.append(detail);
			html.append(TAIL);
			write(html.toString(), pageFile.getAbsolutePath());
		}
		Map<String,String> linkMap = new TreeMap<String,String>();
		// Collects every subdirectory of htmlDir whose name is all digits and at least eight
		// characters long, skipping css. A name like "12345678" becomes the label "1234/56/78".
		// The TreeMap sorts the names as strings, so the links come out in ascending order for
		// names of equal length.
		for(File dir: htmlDir.listFiles()){
			if(dir.isDirectory() && !dir.getName().equals("css")){
				String d = dir.getName();
				if(d.length() < 8)
					continue;
				if(!d.matches("\\d+"))
					continue;
				StringBuffer buf = new StringBuffer();
				buf.append(d.substring(0, 4));
				buf.append("/");
				buf.append(d.substring(4, 6));
				buf.append("/");
				buf.append(d.substring(6, 8));
				linkMap.put(dir.getName(),buf.toString());
			}
		}
		StringBuffer html = new StringBuffer();
		html.append(String.format(LIST_HEADER,"CEDEC2015・予備予選結果一覧"));
		html.append("<h1>予備予選実行結果一覧</h1>\n");
		html.append("現在までにjarファイルが登録されているエージェント同士で予備予選を行った順位が確認できます．<br>\n");
		html.append("本予選よりも少ない対戦回数で行っていますので，予選結果が必ずこの通りになるとは限りません．<br>\n");
		html.append("なお，テスト中にExceptionを起こしたエージェントについては，Exception情報を見ることが出来ますので，確認してください．\n");
		html.append("本番でExceptionが発生した場合，失格となります．<br>\n");
		html.append("毎日一回更新する予定です．<br>\n");
		html.append("<ul>\n");
		for(String key: linkMap.keySet()){
			html.append(String.format("<li><a href='%s'>%sの結果</a></li>\n", key,linkMap.get(key)));
		}
		html.append("</ul>\n");
		html.append(LIST_TAIL);
		// Rewrites the top-level list page on each run, linking every dated directory found,
		// including ones from earlier runs.
		write(html.toString(), htmlDir.getPath()   + "/" + "index.html");
	}
	

	/**
	 * HTML counterpart of getExceptionDetail(Throwable). The text is escaped before line breaks
	 * become <br> tags, so those tags stay real markup. pd must be a key of the exception map;
	 * otherwise exceptionList is null and the loop throws NullPointerException.
	 */
	protected String getExceptionDetail(PlayerData pd) {
		Map<PlayerData, List<Throwable>> playerExceptionMap = preContest
				.getPlayerExceptionMap();
		List<Throwable> exceptionList = playerExceptionMap.get(pd);
		StringBuffer buf = new StringBuffer();
		buf.append(String.format("<h1>Exception of %s</h1>\n", escapeHtml(pd.getName())));
		for (Throwable e : exceptionList) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			buf.append(escapeHtml(sw.toString()).replaceAll("[\n\r]+", "<br>\n"));
			pw.close();
			buf.append("<hr>\n");
		}
		return buf.toString();
	}

	/**
	 * pd must have a result; the caller checks this before building the page. Shows the win rate
	 * for every role except FREEMASON.
	 */
	protected String getDetail(PlayerData pd) {
		PlayerResult pr = preContest.getPlayerResultMap().get(pd);
		StringBuffer buf = new StringBuffer();
		buf.append(String.format("<h1>Detail of %s's Results</h1>\n",
				escapeHtml(pd.getName())));
		buf.append("<table>\n");
		buf.append("<tr><th>役職</th><th>勝率</th></tr>\n");
		for (Role role : Role.values()) {
			if (role == Role.FREEMASON)
				continue;
			buf.append(String.format("<tr><td>%s</td><td>%.3f</td></tr>\n",
					role, pr.getWinRate(role)));
		}
		buf.append("</table>\n");
		return buf.toString();
	}

	/**
	 * Builds the table in four groups: ranked players without exceptions, players whose class
	 * could not be built, NG players, then players with exceptions. Ranks count only the printed
	 * ranked rows, so players excluded for exceptions leave no gap. A name that is blank after
	 * trimming is replaced by the id.
	 */
	protected String getResultTable() {
		Map<PlayerData, List<Throwable>> exceptionMap = preContest
				.getPlayerExceptionMap();
		StringBuffer buf = new StringBuffer();
		buf.append("<table>\n");
		buf.append("<tr><th>順位</th><th>名前</th><th>勝率</th><th>備考</th></tr>\n");
		Sorter<PlayerData, Double> scoreSorter = new Sorter<PlayerData, Double>();
		for (PlayerData pd : preContest.getPlayerDataList()) {
			PlayerResult pr = preContest.getPlayerResultMap().get(pd);
			if (pr != null)
				scoreSorter.put(pd, pr.getWinRate());
		}
		int rank = 1;
		for (PlayerData pd : scoreSorter.getReverseList()) {
			if (exceptionMap.containsKey(pd))
				continue;
			PlayerResult pr = preContest.getPlayerResultMap().get(pd);
			if (pr == null) {
				continue;
			}
			String name = pd.getName();
			if(name.trim().isEmpty())
				name = pd.getId();
			buf.append(String
					.format("<tr><td>%d</td><td><a href='./%s.html'>%s</a></td><td>%.3f</td><td></td></tr>\n",
							rank, escapeHtml(pd.getId()), escapeHtml(name), pr.getWinRate()));
			rank++;
		}
		for (PlayerData pd : failPlayerDataList) {
			buf.append(String.format(
					"<tr><td></td><td>%s</td><td></td><td>クラス作成に失敗(%s)</td></tr>\n",
					escapeHtml(pd.getName()), escapeHtml(pd.getClsPath())));
		}
		for (PlayerData pd : unablePlayerDataList) {
			buf.append(String
					.format("<tr><td></td><td>%s</td><td></td><td>実行不可．GMに連絡してください．</td></tr>\n",
							escapeHtml(pd.getName()), escapeHtml(pd.getClsPath())));
		}
		// Players with exceptions are linked to their page and show the simple class name of their
		// first Throwable; an empty list gives no row.
		for (PlayerData pd : exceptionMap.keySet()) {
			List<Throwable> exceptionList = exceptionMap.get(pd);
			if (exceptionList.isEmpty())
				continue;
			String name = pd.getName();
			if(name.trim().isEmpty())
				name = pd.getId();
			buf.append(String
					.format("<tr><td></td><td><a href='./%s.html'>%s</a></td><td></td><td>%s</td></tr>\n",
							escapeHtml(pd.getId()), escapeHtml(name), escapeHtml(exceptionList.get(0).getClass()
									.getSimpleName())));
		}

		buf.append("</table>");
		return buf.toString();
	}

	/**
	 * Accepts any object through String.valueOf, so null becomes "null". Example: "a<b & 'c'"
	 * becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Resolves the page file canonically and rejects it unless its parent is the output directory
	 * itself. An id such as "../x" or "a/b" resolves elsewhere and gives null, so callers skip
	 * that page.
	 */
	private static File getPlayerPageFile(File outputDir, PlayerData pd) throws IOException {
		File pageFile = new File(outputDir, pd.getId() + ".html");
		File parent = pageFile.getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(outputDir.getCanonicalFile())) {
			System.err.println(pd + " has an invalid id for a page name");
			return null;
		}
		return pageFile;
	}
	/**
	 * ファイル書き出し
	 * 
	 * @param body 書き出す内容
	 * @param fileName ファイル名
	 * @throws IOException 入出力エラーが発生した場合
	 */
	protected void write(String body, String fileName) throws IOException {
		// Creates or overwrites the file as UTF-8.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(fileName), "UTF-8"));
		bw.append(body);
		bw.close();
	}
	/**
	 * Takes the page title as its only format argument; the stylesheet path goes up one level
	 * because per-run pages live in a dated subdirectory of the HTML directory.
	 */
	private static final String HEADER = "<!DOCTYPE html>"
			+ "<html lang='ja'>"
			+ "<head>"
			+ "<meta charset='UTF-8' />"
			+ "<title>%s</title>"
			+ "<link rel='stylesheet' type='text/css' href='../css/result.css'>"
			+ "</head><body class=''>" + "<div class='main'>";

	/**
	 * Per-player pages link back to the index.html in their own dated directory.
	 */
	private static final String TAIL = "<br><br><div class='tail'><a href='index.html'>Back</a></div>"
			+ "</body>" + "</html>\n";

	/**
	 * A dated index links back to the parent directory, where outputResultPage writes the list
	 * page.
	 */
	private static final String INDEX_TAIL = "<br><br><div class='tail'><a href='../'>Back</a></div>"
			+ "</body>" + "</html>\n";
	/**
	 * Header of the top-level list page, which sits beside the css directory, so the stylesheet
	 * path stays in the current directory.
	 */
	private static final String LIST_HEADER = "<!DOCTYPE html>\n"
			+ "<html lang='ja'>\n"
			+ "<head>\n"
			+ "<meta charset='UTF-8' />\n"
			+ "<link rel='stylesheet' type='text/css' href='./css/result.css'>\n"
			+ "<title>%s</title>\n" + "</head>\n"
			+ "<body class='home page page-id-5 page-template-default custom-background'>"
			+ "<div class='main'>\n";


	private static final String LIST_TAIL = "<br><br><div class='tail'><a href='/'>Back</a></div>"
			+ "</body>" + "</html>\n";

}
