/*
 * Checks that PlayerFileCreateMain turns the Fixture player folder into a player file. The first
 * five lines, in any order, are the buildable players as "class,name,id"; p9 and ps are left out.
 * Ten kaji filler lines follow, bringing the file to 15 lines.
 */
package org.milaren.contest.bin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.milaren.contest.Fixture;
import org.milaren.contest.RandomAgent;
import org.milaren.kajiClient.player.KajiRoleAssignPlayer;

public class PlayerFileCreateMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesBuildablePlayersPaddedTo15() throws Exception {
		File root = tmp.getRoot(), out = new File(root, "players.dat");
		Fixture.build(root, true);
		PlayerFileCreateMain.main(new String[] { root + "/players", root + "/workspace", out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		String r = RandomAgent.class.getName();
		// Compared as sets, because the test does not fix the order of the first five lines.
		assertEquals(new HashSet<>(Arrays.asList(r + ",name p1,p1", r + ",name p2,p2", r + ",name png,png",
				"ext.JarPlayer,name pj,pj", Fixture.Thrower.class.getName() + ",name pt,pt")),
				new HashSet<>(lines.subList(0, 5)));
		assertEquals(15, lines.size());
		for (int i = 0; i < 10; i++) {
			assertEquals(String.format("%s,kaji%02d,kaji%02d", KajiRoleAssignPlayer.class.getName(), i, i), lines.get(5 + i));
		}
	}
}
