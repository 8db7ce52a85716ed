/*
 * Runs a preliminary contest among the agents described by .csv files in a data directory, then
 * publishes the results. getPlayerDataList scans once and sorts players into runnable, failed to
 * load, and listed by id in the NG file. start runs PreContest over the runnable ones, retrying
 * until a run reports success. save, toCSV and outputResultPage all read the preContest that only
 * start sets, so start must be called before them. The results then go to database tables, to
 * dated HTML pages with a top-level list, and to a tab-separated ranking on stdout.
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

public class PreContestStarter {
  /**
   * Read from the workspace directory, one player id per line. A line equal to a runnable player's
   * id moves that player to unablePlayerDataList.
   */
  private static final String NG_FILE = "ngplayer.dat";
  File contestPropertyFile;
  File dataDir;
  File workspace;
  /**
   * Players whose class PlayerFactory accepts, minus any NG ids. It is filled once by
   * getPlayerDataList, and its emptiness marks that nothing has been loaded yet.
   */
  List<PlayerData> playerDataList;
  /**
   * Players PlayerFactory rejected. They are saved to the classfail table and listed as failures
   * in the CSV and the HTML table.
   */
  List<PlayerData> failPlayerDataList;
  List<PlayerData> unablePlayerDataList;
  private PreContest preContest;
  private File failAgentFile;
  /**
   * Fixed at construction with its seconds set to zero, so every database row and the page heading
   * of one run share the same time.
   */
  Calendar startTime;

  public static void main(String[] args) throws IOException, SQLException {
    // All four paths are required; with fewer, only the usage line is printed.
    if (args.length < 4) {
      System.err.println("Usage: ContestStarter contest.property playerDir workspace web_dir");
      return;
    }
    ProcessTime pt = new ProcessTime();
    
    File contestPropertyFile = new File(args[0]);
    File dataDir = new File(args[1]);
    File workspace = new File(args[2]);
    File webDir = new File(args[3]);
    
    PreContestStarter contestStarter = new PreContestStarter(contestPropertyFile, dataDir, workspace);
    contestStarter.start();
    contestStarter.save();
    contestStarter.outputResultPage(webDir);
    String csv = contestStarter.toCSV();
    System.out.println(csv);
    System.out.printf("Time to finish %.3f\n", pt.getProcessTime() / 1000.0);
    // Ends the JVM even if threads started during the contest are still alive.
    System.exit(0);
  }

  public PreContestStarter(File contestPropertyFile, File dataDir, File workspace) {
    this.contestPropertyFile = contestPropertyFile;
    this.dataDir = dataDir;
    this.workspace = workspace;
    playerDataList = new ArrayList<PlayerData>();
    failPlayerDataList = new ArrayList<PlayerData>();
    unablePlayerDataList = new ArrayList<PlayerData>();
    startTime = Calendar.getInstance();
    startTime.set(Calendar.SECOND, 0);
    failAgentFile = new File(dataDir.getAbsolutePath() + "/failAgent.dat");
  }

  public void start() throws IOException {
    ProcessTime pt = new ProcessTime();
    // Works on a copy, so the list handed to PreContest is separate from the cached field.
    List<PlayerData> playerDataList = getPlayerDataList();
    for (PlayerData pd : playerDataList) {
      System.out.printf("%s\t%s\t%s\n", pd.getId(), pd.getName(), pd.getClsPath());
    }
    preContest = new PreContest(contestPropertyFile, playerDataList, workspace);
    System.out.println("Players:" + preContest.getPlayerDataList().size());
    System.out.println("games:" + preContest.getGames());
    System.out.println("gameSets:" + preContest.getGameSets());
    int tryNum = 1;
    // No retry limit: the loop ends only when preContest.start returns true. Each try rebuilds the
    // task list from the current game set and game counts and prints the agents again.
    while (true) {
      System.out.println("============================================");
      System.out.println("Start process:" + tryNum);
      pt.show();
      System.out.println(preContest.getPlayerDataList().size() + " agents");
      for (PlayerData pd : preContest.getPlayerDataList()) {
        System.out.printf("%s\t%s\t%s\n", pd.getClsPath(), pd.getId(), pd.getName());
      }
      List<ContestTask> taskList = preContest.getTaskList(preContest.getGameSets(), preContest.getGames());
      System.out.println("tasks:" + taskList.size());
      boolean success = preContest.start(taskList);
      if (success) {
        // Timeout candidates are printed only after the successful run, with each one's count from
        // the Counter.
        Counter<PlayerData> timeoutCandidate = preContest.getTimeoutCandidate();
        for (PlayerData pd : timeoutCandidate) {
          System.out.printf("%s\t%d\n", pd, timeoutCandidate.get(pd));
        }
        break;
      }
      // 失敗した場合はやり直し
      tryNum++;
    }

  }

  public void save() throws SQLException, IOException {
    Connection con = DBConnector.getConnection("cedec2015");
    con.setReadOnly(false);
    PreparedStatement ps = con.prepareStatement("insert into result (uid, name, role, win, count, time) values(?,?,?,?,?,?)");
    Map<PlayerData, List<Throwable>> exceptionMap = preContest.getPlayerExceptionMap();
    // A player with an entry in the exception map gets no result rows here; its errors go to the
    // exception table below instead.
    for (PlayerData pd : preContest.getPlayerDataList()) {
      if (exceptionMap.containsKey(pd)) {
        continue;
      }
      PlayerResult pr = preContest.getPlayerResultMap().get(pd);
      if (pr != null) {
        ps.setString(1, pd.getId());
        ps.setString(2, pd.getName());
        // Writes one row per role, skipping FREEMASON. With five roles, for example, each player
        // gets four rows, each holding that role's win and game counts and the same startTime.
        for (Role role : Role.values()) {
          if (role == Role.FREEMASON) {
            continue;
          }
          ps.setString(3, role.toString());
          ps.setInt(4, pr.getWinCount(role));
          ps.setInt(5, pr.getGameCount(role));
          ps.setTimestamp(6, new Timestamp(startTime.getTimeInMillis()));
          ps.execute();
        }
      }
    }

    // One exception row per Throwable recorded for a player, with its toString and its full stack
    // trace.
    PreparedStatement eps = con.prepareStatement("insert into exception (uid, name, exception, detail, time) values(?,?,?,?,?)");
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

    PreparedStatement cps = con.prepareStatement("insert into classfail (uid, name, time) values(?,?,?)");
    for (PlayerData pd : failPlayerDataList) {
      cps.setString(1, pd.getId());
      cps.setString(2, pd.getName());
      cps.setTimestamp(3, new Timestamp(startTime.getTimeInMillis()));
      cps.execute();
    }
    con.close();
  }

  protected String getExceptionDetail(Throwable e) {
    StringBuffer buf = new StringBuffer();
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    // Collapses every run of CR and LF characters into one "\n". For example, "\r\n" becomes "\n",
    // and blank lines inside the trace disappear.
    buf.append(sw.toString().replaceAll("[\n\r]+", "\n"));
    pw.close();
    return buf.toString();
  }

  public List<PlayerData> getPlayerDataList() throws IOException {
    // Loads only while the cached list is empty. If the first scan found no runnable players, a
    // later call scans the directory again. The copy returned keeps callers from changing the
    // cache.
    if (playerDataList.isEmpty()) {
      PlayerFactory factory = new PlayerFactory(workspace);
      for (File file : dataDir.listFiles()) {
        if (file.getName().endsWith(".csv")) {
          PlayerData playerData = readPlayerData(file);
          if (playerData != null) {
            // isEnable decides whether the player's class can be used. Files that are too short
            // never reach this check.
            if (factory.isEnable(playerData)) {
              playerDataList.add(playerData);
            } else {
              failPlayerDataList.add(playerData);
            }
          }
        }
      }
      try {
        // The labelled continue moves to the next NG line after the first match, so each line
        // removes at most one player. If the NG file cannot be read, the trace is printed and
        // every runnable player is kept.
        NG: for (String line : LineReader.read(workspace + "/" + NG_FILE)) {
          for (Iterator<PlayerData> it = playerDataList.iterator(); it.hasNext();) {
            PlayerData pd = it.next();
            if (pd.getId().equals(line)) {
              it.remove();
              System.err.println(pd + " is NG player");
              unablePlayerDataList.add(pd);
              continue NG;
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return new ArrayList<PlayerData>(playerDataList);
  }

  /**
   * The player file must have at least six lines, taken as sixth, third and first. Shorter files
   * give null and are ignored.
   */
  private PlayerData readPlayerData(File file) throws IOException {
    List<String> dataList = new ArrayList<String>();
    for (String line : LineReader.read(file, "UTF-8")) {
      dataList.add(line);
    }
    if (dataList.size() > 5) {
      return new PlayerData(dataList.get(5), dataList.get(2), dataList.get(0));
    } else {
      return null;
    }
  }

  public String toCSV() {
    StringBuffer buf = new StringBuffer();
    Sorter<PlayerData, Double> scoreSorter = new Sorter<PlayerData, Double>();
    for (PlayerData pd : preContest.getPlayerDataList()) {
      PlayerResult pr = preContest.getPlayerResultMap().get(pd);
      if (pr != null) {
        scoreSorter.put(pd, pr.getWinRate());
      }
    }
    // Ranks are counted only over players that have a PlayerResult, in the order
    // Sorter.getReverseList gives by win rate. Unlike the HTML table, players with exceptions are
    // ranked here too.
    int rank = 1;
    for (PlayerData pd : scoreSorter.getReverseList()) {
      PlayerResult pr = preContest.getPlayerResultMap().get(pd);
      if (pr != null) {
        buf.append(String.format("%d\t%s\t%.3f\n", rank, pd.getName(), pr.getWinRate()));
        rank++;
      }
    }

    for (PlayerData pd : failPlayerDataList) {
      buf.append(String.format("\t%s\tクラス作成に失敗\n", pd.getName()));
    }

    Map<PlayerData, List<Throwable>> exceptionMap = preContest.getPlayerExceptionMap();
    // Only the first recorded exception is shown for each player; empty lists are skipped.
    for (PlayerData pd : exceptionMap.keySet()) {
      List<Throwable> exceptionList = exceptionMap.get(pd);
      if (exceptionList.isEmpty()) {
        continue;
      }
      buf.append(String.format("\t%s\t%s\n", pd.getName(), exceptionList.get(0)));

    }

    return buf.toString();
  }

  public void outputResultPage(File htmlDir) throws IOException {
    // The date string with its slashes removed names this run's output directory. The listing
    // built further down accepts only directory names of eight or more digits.
    String date = CalendarTools.toDateString(Calendar.getInstance()).replaceAll("\\/", "");
    File outputDir = new File(htmlDir + "/" + date);
    outputDir.mkdirs();
    String table = getResultTable();
    // index
    StringBuffer index = new StringBuffer();
    index.append(String.format(HEADER, "結果"));
    index.append(String.format("<h1>%s現在の結果</h1>", CalendarTools.toDateTime(startTime)));
    index.append(table);
    index.append(INDEX_TAIL);
    write(index.toString(), outputDir.getAbsolutePath() + "/index.html");
    for (PlayerData pd : preContest.getPlayerDataList()) {
      // Players without results, who have no row in the table either, get no page.
      if (preContest.getPlayerResultMap().get(pd) == null) {
        continue;
      }
      // resolvePage returns null for an id whose page would fall outside outputDir, and such
      // players are reported and skipped.
      File page = resolvePage(outputDir, pd.getId() + ".html");
      if (page == null) {
        System.err.println("Invalid player id for result page: " + pd.getId());
        continue;
      }
      String detail = getDetail(pd);
      StringBuffer html = new StringBuffer();
      html.append(String.format(HEADER, String.format("%sの結果詳細", escapeHtml(pd.getName()))));
      html.append(detail);
      html.append(TAIL);
      write(html.toString(), page.getAbsolutePath());
    }

    Map<PlayerData, List<Throwable>> playerExceptionMap = preContest.getPlayerExceptionMap();
    // Written after the result pages. A player that has both a result and exceptions ends up with
    // the exception page, because both use the same id.html.
    for (PlayerData pd : playerExceptionMap.keySet()) {
      File page = resolvePage(outputDir, pd.getId() + ".html");
      if (page == null) {
        System.err.println("Invalid player id for result page: " + pd.getId());
        continue;
      }
      String detail = getExceptionDetail(pd);
      StringBuffer html = new StringBuffer();
      html.append(String.format(HEADER, String.format("%sの結果詳細", escapeHtml(pd.getName()))));
      html.append(detail);
      html.append(TAIL);
      write(html.toString(), page.getAbsolutePath());
    }

    Map<String, String> linkMap = new TreeMap<String, String>();
    // Rebuilds the list of runs from every subdirectory except css. The TreeMap keeps keys in
    // ascending string order, so the links come out sorted by directory name.
    for (File dir : htmlDir.listFiles()) {
      if (dir.isDirectory() && !dir.getName().equals("css")) {
        String d = dir.getName();
        // Only names made of digits with length eight or more are listed. The label takes the
        // first eight digits split 4/2/2, so "12345678" becomes "1234/56/78"; further digits
        // appear only in the link target.
        if (d.length() >= 8 && d.matches("\\d+")) {
          StringBuffer buf = new StringBuffer();
          buf.append(d.substring(0, 4));
          buf.append("/");
          buf.append(d.substring(4, 6));
          buf.append("/");
          buf.append(d.substring(6, 8));
          linkMap.put(dir.getName(), buf.toString());
        }
      }
    }

    StringBuffer html = new StringBuffer();
    html.append(String.format(LIST_HEADER, "CEDEC2015・予備予選結果一覧"));
    html.append("<h1>予備予選実行結果一覧</h1>\n");
    html.append("現在までにjarファイルが登録されているエージェント同士で予備予選を行った順位が確認できます．" + "<br>\n");
    html.append("本予選より少ない対戦回数で行っていますので，予選結果が必ずこの通りになるとは限りません．<br>\n");
    html.append("なお，テスト中にExceptionを起こしたエージェントについては，Exception情報を見ることが出来ますので，確認してください．\n");
    html.append("本番でExceptionが発生した場合，失格となります．<br>\n");
    html.append("毎日一回更新する予定です．<br>\n");
    html.append("<ul>\n");

    for (String key : linkMap.keySet()) {
      html.append(String.format("<li><a href='%s'>%sの結果</a></li>\n", key, linkMap.get(key)));
    }

    html.append("</ul>\n");

    html.append(LIST_TAIL);

    // The top-level index is rewritten on every run, so it always lists every dated directory
    // present.
    write(html.toString(), htmlDir.getPath() + "/" + "index.html");
  }

  protected String getExceptionDetail(PlayerData pd) {
    Map<PlayerData, List<Throwable>> playerExceptionMap = preContest.getPlayerExceptionMap();
    List<Throwable> exceptionList = playerExceptionMap.get(pd);
    StringBuffer buf = new StringBuffer();
    buf.append(String.format("<h1>Exception of %s</h1>\n", escapeHtml(pd.getName())));

    // Each stack trace is HTML-escaped before its line breaks become "<br>", so the inserted tags
    // are not escaped themselves. An "<hr>" separates traces.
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

  protected String getDetail(PlayerData pd) {
    // pr must be non-null, which the caller guarantees by skipping players without results.
    PlayerResult pr = preContest.getPlayerResultMap().get(pd);
    StringBuffer buf = new StringBuffer();
    buf.append(String.format("<h1>Detail of %s's Results</h1>\n", escapeHtml(pd.getName())));
    buf.append("<table>\n");
    buf.append("<tr><th>役職</th><th>勝率</th></tr>\n");
    for (Role role : Role.values()) {
      if (role == Role.FREEMASON) {
        continue;
      }
      buf.append(String.format("<tr><td>%s</td><td>%.3f</td></tr>\n", role, pr.getWinRate(role)));
    }
    buf.append("</table>\n");

    return buf.toString();
  }

  protected String getResultTable() {
    Map<PlayerData, List<Throwable>> exceptionMap = preContest.getPlayerExceptionMap();
    StringBuffer buf = new StringBuffer();
    buf.append("<table>\n");
    buf.append("<tr><th>順位</th><th>名前</th><th>勝率</th><th>備考</th></tr>\n");
    Sorter<PlayerData, Double> scoreSorter = new Sorter<PlayerData, Double>();
    for (PlayerData pd : preContest.getPlayerDataList()) {
      // 勝率を求める
      PlayerResult pr = preContest.getPlayerResultMap().get(pd);
      if (pr != null) {
        scoreSorter.put(pd, pr.getWinRate());
      }
    }
    int rank = 1;
    // Players with exceptions are skipped here and do not use up a rank number, so the shown ranks
    // stay consecutive; they are listed further down without a rank.
    for (PlayerData pd : scoreSorter.getReverseList()) {
      if (exceptionMap.containsKey(pd)) {
        continue;
      }
      PlayerResult pr = preContest.getPlayerResultMap().get(pd);
      if (pr != null) {
        String name = pd.getName();
        // A blank or whitespace-only name falls back to the id so the link text is never empty.
        if (name.trim().isEmpty()) {
          name = pd.getId();
        }
        buf.append(String.format("<tr><td>%d</td><td><a href='%s.html'>%s</a></td><td>%.3f</td><td></td></tr>\n", rank, escapeHtml(pd.getId()), escapeHtml(name), pr.getWinRate()));
        rank++;
      }
    }
    for (PlayerData pd : failPlayerDataList) {
      buf.append(String.format("<tr><td></td><td>%s</td><td></td><td>クラス作成に失敗(%s)</td></tr>\n", escapeHtml(pd.getName()), escapeHtml(pd.getClsPath())));
    }

    for (PlayerData pd : unablePlayerDataList) {
      buf.append(String.format("<tr><td></td><td>%s</td><td></td><td>実行不可．GMに連絡してください．</td></tr>\n", escapeHtml(pd.getName()), escapeHtml(pd.getClsPath())));
    }

    // Each player with exceptions gets an unranked row linking to its exception page and showing
    // the first exception's simple class name.
    for (PlayerData pd : exceptionMap.keySet()) {
      List<Throwable> exceptionList = exceptionMap.get(pd);
      if (exceptionList.isEmpty()) {
        continue;
      }
      String name = pd.getName();
      if (name.trim().isEmpty()) {
        name = pd.getId();
      }
      buf.append(String.format("<tr><td></td><td><a href='%s.html'>%s</a></td><td></td><td>%s</td></tr>\n", escapeHtml(pd.getId()), escapeHtml(name), escapeHtml(exceptionList.get(0).getClass().getSimpleName())));

    }
    buf.append("</table>");
    return buf.toString();
  }

  protected void write(String body, String fileName) throws IOException {
    // Writes UTF-8 to match the charset declared in the page headers, and replaces any existing
    // file.
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
    bw.append(body);
    bw.close();
  }

  /**
   * Replaces the five characters & < > " ' with entities and leaves all others unchanged. For
   * example, "a<b" becomes "a&lt;b". A null input returns null.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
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
   * Compares canonical paths, so "../x.html" or a symlink leading outside base gives null. Adding
   * the separator keeps a sibling directory with the same prefix from passing, such as base
   * "/out/d" against "/out/d2/x.html".
   */
  private static File resolvePage(File base, String name) throws IOException {
    File page = new File(base, name);
    String basePath = base.getCanonicalPath();
    if (!page.getCanonicalPath().startsWith(basePath + File.separator)) {
      return null;
    }
    return page;
  }

  /**
   * The stylesheet path starts with "../" because these pages sit one level down, in the dated
   * directory. TAIL links back to that directory's index, and INDEX_TAIL links up to the list of
   * runs.
   */
  private static final String HEADER = "<!DOCTYPE html><html lang='ja'><head><meta charset='UTF-8' /><title>%s</title><link rel='stylesheet' type='text/css' href='../css/result.css'></head><body class=''><div class='main'>";
  private static final String TAIL = "<br><br><div class='tail'><a href='index.html'>Back</a></div></body></html>\n";
  private static final String INDEX_TAIL = "<br><br><div class='tail'><a href='../'>Back</a></div></body></html>\n";

  /**
   * Used for the list of runs at the top of htmlDir, so the stylesheet is found in ./css.
   */
  private static final String LIST_HEADER = "<!DOCTYPE html>\n" + "<html lang='ja'>\n" + "<head>\n" + "<meta charset='UTF-8' />\n"
      + "<link rel='stylesheet' type='text/css' href='./css/result.css'>\n" + "<title>%s</title>\n" + "</head>\n"
      + "<body class='home page page-id-5 page-template-default custom-background'><div class='main'>\n";

  private static final String LIST_TAIL = "<br><br><div class='tail'><a href='/'>Back</a></div></body></html>\n";
}
