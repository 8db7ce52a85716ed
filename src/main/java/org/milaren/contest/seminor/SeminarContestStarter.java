/*
 * Starts an interactive seminar game. A SeminorPlayerFactory built on the ./lib/usr/04NII
 * directory and the 04NIIPlayer.dat file supplies the player descriptions, and SeminarContest
 * instantiates them. The resulting player-to-role map and ContestResource names go to
 * GUIRoleRequestStarter, with ./log/ as the log directory.
 */
package org.milaren.contest.seminor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.milaren.client.ui.bin.GUIRoleRequestStarter;
import org.milaren.common.data.Player;
import org.milaren.common.data.Role;
import org.milaren.contest.ContestResource;

public class SeminarContestStarter {

    /**
     * Roster rows as read by SeminarContestTaskStarter: column 0 is a class name, column 1 a role
     * name or null, and column 2 the player name.
     */
    static String[][] players = new String[][]{
    };

    public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        SeminorPlayerFactory playerFactory = new SeminorPlayerFactory(new File("./lib/usr/04NII"), new File("04NIIPlayer.dat"));
        List<SeminorPlayerData> playerDataList = playerFactory.getPlayerDataList();
        SeminarContest contest = new SeminarContest(playerDataList, playerFactory);
        ContestResource contestResource = contest.getContestResource();
        Map<Player, Role> playerMap = contest.getPlayerMap();

        GUIRoleRequestStarter.start(playerMap, "./log/", contestResource);
    }
}
