/*
 * Runs one pre-contest over the Fixture players once for the whole class. The tests then check the
 * database rows, CSV text and pages it produced, and the pages DBtoHtml rebuilds from those rows.
 * Further tests cover a final run stored in its own tables, and the pages written when zero games
 * are played. The tests share one database, so the class setup clears it first.
 */
package org.milaren.contest.bin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.milaren.contest.Fixture;

/** Pre-contest (run once here), the pages DBtoHtml makes of it, and the final. */
public class StartersTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File root;
	static String csv;
	/**
	 * Today's folder name in yyyyMMdd form, which the result pages use for the day.
	 */
	static String day = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@BeforeClass
	public static void preContest() throws Exception {
		// Empties the pre-contest tables and drops the final tables, so each run starts with no
		// stored data.
		Fixture.sql("delete from result", "delete from exception", "delete from classfail",
				"drop table if exists final, final_exception");
		root = tmp.newFolder();
		Fixture.build(root, true);
		PreContestStarter s = new PreContestStarter(new File(root, "contest.property"), new File(root, "players"),
				new File(root, "workspace"));
		s.start();
		s.save();
		s.outputResultPage(new File(root, "web"));
		csv = s.toCSV();
	}

	@Test
	public void preContestStoresAndShowsResults() throws Exception {
		// Only players that build and never throw get results; png is left out, pt is stored with
		// its exception, and p9 as a class failure.
		assertEquals(Arrays.asList("p1", "p2", "pj"), Fixture.uids("result"));
		assertEquals(Arrays.asList("pt"), Fixture.uids("exception"));
		assertEquals(Arrays.asList("p9"), Fixture.uids("classfail"));
		// A ranked line is position, tab, name, tab and a number made of digits, dots or commas.
		// Unranked p9 and pt lines follow with an empty position.
		String rank = "\tname p[12j]\t[0-9.,]+\n";
		assertTrue(csv, csv.matches("1" + rank + "2" + rank + "3" + rank
				+ "\tname p9\t.*\n\tname pt\tjava.lang.IllegalStateException: thrown\n"));
		Fixture.assertPages(new File(root, "web"), day, "p1", "p2", "pj", "pt");
	}

	@Test
	public void dbToHtmlWritesTodaysPages() throws Exception {
		File out = new File(root, "result");
		// DBtoHtml rebuilds the pages from the rows the class setup stored, into a separate
		// folder.
		DBtoHtml.main(new String[] { out.getPath(), "tmpl" });
		Fixture.assertPages(out, day, "p1", "p2", "pj", "pt");
	}

	@Test
	public void finalStoresInFinalTables() throws Exception {
		File dir = tmp.newFolder();
		// Built without the extra players, so the players are p1, p2, p9 and pt.
		Fixture.build(dir, false);
		FinalStarter s = new FinalStarter(new File(dir, "contest.property"), new File(dir, "players"),
				new File(dir, "workspace"));
		s.start();
		s.save();
		s.outputResultPage(new File(dir, "web"));
		String text = s.toCSV();
		assertEquals(Arrays.asList("p1", "p2"), Fixture.uids("final"));
		assertEquals(Arrays.asList("pt"), Fixture.uids("final_exception"));
		// Two ranked lines and pt's exception line; unlike the pre-contest CSV, no p9 line is
		// expected.
		assertTrue(text, text.matches("1\t.*\n2\t.*\n\tname pt\tjava.lang.IllegalStateException: thrown\n"));
		Fixture.assertPages(new File(dir, "web"), day, "p1", "p2", "pt");
	}

	@Test
	public void pagesWithoutResultsWhenNoGameIsPlayed() throws Exception {
		File dir = tmp.newFolder();
		Fixture.build(dir, false);
		File prop = new File(dir, "contest.property"), players = new File(dir, "players"), ws = new File(dir, "workspace");
		// With games set to 0 no game is played. Both starters must still write day pages that
		// link no player but still name p9.
		Fixture.property(prop, 0, 1000);
		FinalStarter f = new FinalStarter(prop, players, ws);
		f.start();
		f.outputResultPage(new File(dir, "fweb"));
		PreContestStarter p = new PreContestStarter(prop, players, ws);
		p.start();
		p.outputResultPage(new File(dir, "web"));
		Fixture.assertPages(new File(dir, "fweb"), day);
		Fixture.assertPages(new File(dir, "web"), day);
	}
}
