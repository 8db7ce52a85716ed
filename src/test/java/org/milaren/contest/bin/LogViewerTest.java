package org.milaren.contest.bin;

import static org.junit.Assert.*;

import inaba.player.InabaPlayer;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Test;
import org.milaren.client.ui.GameFrame;
import org.milaren.client.ui.res.JapaneseResource;
import org.milaren.common.data.Role;
import org.milaren.contest.ContestTask;
import org.milaren.contest.util.PlayerData;

public class LogViewerTest {
	static final File LOG = new File("log");

	public static Set<File> logs() {
		File[] files = LOG.listFiles();
		// listFiles returns null when the log folder does not exist, which gives an empty set
		// here.
		return new HashSet<File>(files == null ? new ArrayList<File>() : Arrays.asList(files));
	}

	public static Set<File> newLogs(Set<File> before) {
		Set<File> made = logs();
		made.removeAll(before);
		return made;
	}

	public static void delete(Set<File> files) {
		for (File f : files) {
			f.delete();
		}
		// File.delete removes a folder only when it is empty, so the folder stays if it holds
		// other logs.
		LOG.delete(); // when empty
	}

	/** Waits up to 10 s for a GameFrame's text, disposes the frame. */
	public static String frameText() throws InterruptedException {
		String text = "";
		// Stops at the first non-empty text. The cast chain requires the frame's first content
		// component to be a scroll pane over a text area.
		for (int i = 0; i < 100 && text.isEmpty(); i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				if (f instanceof GameFrame && f.isDisplayable()) {
					text = ((JTextArea) ((JScrollPane) ((GameFrame) f).getContentPane().getComponent(0)).getViewport().getView()).getText();
					if (!text.isEmpty()) {
						f.dispose();
					}
				}
			}
		}
		return text;
	}

	@Test
	public void singleContestTestLogsHundredGamesOfTenAgents() throws Exception {
		Set<File> before = logs();
		SingleContestTest.main(new String[0]);
		Set<File> made = newLogs(before);
		try {
			for (File f : made) {
				// Names must be "contest" followed by digits only, as ContestTask makes them.
				assertTrue(f.getName(), f.getName().matches("contest\\d+\\.log"));
				List<String> lines = Files.readAllLines(f.toPath());
				Set<String> idx = new HashSet<>();
				// Each of the first ten lines reads "0,status,<agent>,<role>,...": field 3 must
				// parse as a Role, and field 2 must differ on all ten lines.
				for (int i = 0; i < 10; i++) {
					String[] d = lines.get(i).split(",");
					assertEquals(lines.get(i), "0,status", d[0] + "," + d[1]);
					Role.valueOf(d[3]);
					idx.add(d[2]);
				}
				assertEquals(10, idx.size());
				// Exactly ten status lines at the start; the eleventh line is something else.
				assertFalse(lines.get(10).startsWith("0,status"));
			}
			assertEquals(100, made.size());
		} finally {
			delete(made);
		}
	}

	@Test
	public void logViewerShowsRolesOfStatusLines() throws Exception {
		List<PlayerData> list = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			list.add(new PlayerData(InabaPlayer.class.getName(), "p" + i, "p" + i));
		}
		Set<File> before = logs();
		// One game with ten InabaPlayer seats, using the workspace folder as libDir.
		new ContestTask(0L, list, new File("workspace"), 1).invokeTask();
		Set<File> made = newLogs(before);
		assertEquals(1, made.size());
		File log = new File(LOG, "contest20150307093152.log");
		// LogViewer.main with no arguments must show the log stored under this fixed name. Any
		// file already there is saved in old and written back in the finally block.
		byte[] old = log.exists() ? Files.readAllBytes(log.toPath()) : null;
		List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
		try {
			Files.move(made.iterator().next().toPath(), log.toPath(), StandardCopyOption.REPLACE_EXISTING);
			for (String line : Files.readAllLines(log.toPath())) {
				if (line.startsWith("0,status,")) {
					// The expected values are JapaneseResource role names, because the viewer
					// shows those and not enum names.
					expected.add(new JapaneseResource().getRoleName(Role.valueOf(line.split(",")[3])));
				}
			}
			LogViewer.main(new String[0]);
			for (String line : frameText().split("\n")) {
				if (line.contains("\t")) {
					// A shown line that contains a tab has the role name in its second column.
					shown.add(line.split("\t")[1]);
				}
			}
		} finally {
			if (old != null) {
				Files.write(log.toPath(), old);
			}
			delete(newLogs(before));
		}
		// Both lists are sorted first, because only the roles must match, not their order.
		Collections.sort(expected);
		Collections.sort(shown);
		assertEquals(10, expected.size());
		assertEquals(expected, shown);
	}
}
