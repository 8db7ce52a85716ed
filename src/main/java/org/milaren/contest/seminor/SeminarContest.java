/*
 * Holds the roster for one seminar game and turns player descriptions into live Player instances,
 * either by reflection on a class name or through a SeminorPlayerFactory. Each Player is paired
 * with its requested Role. Both init variants fill three structures in one pass, in the roster's
 * iteration order: ContestResource names indexed from 0, the ordered playerMap that games are
 * driven from, and playerBidiMap for mapping a Player back to its description. A player's position
 * in playerMap therefore equals its ContestResource index, the same index SeminarContestTask uses
 * when it reports winners.
 */
package org.milaren.contest.seminor;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ne.kuramae.torix.util.BidiMap;

import org.milaren.common.data.Player;
import org.milaren.common.data.Role;
import org.milaren.contest.ContestResource;

public class SeminarContest implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * This is the caller's collection itself, not a copy, and getPlayerDataList returns it as
     * given.
     */
    Collection<SeminorPlayerData> playerDataList;

    public Collection<SeminorPlayerData> getPlayerDataList() {
		return playerDataList;
	}

	/**
	 * LinkedHashMap keeps insertion order, so iterating it follows the same roster order used for
	 * the names.
	 */
	private LinkedHashMap<Player, Role> playerMap;
    private ContestResource contestResource;

    /**
     * Lets getPlayerData map a Player back to the description it was built from.
     */
    BidiMap<Player, SeminorPlayerData> playerBidiMap;

    public SeminarContest(String[][] players) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        List<SeminorPlayerData> playerList = new ArrayList<>();
        for (String[] data : players) {
            String clsPath = data[0];
            // Loading the class here makes an unknown class name fail with ClassNotFoundException
            // before any player is instantiated.
            Class.forName(data[0]);
            playerList.add(new SeminorPlayerData(clsPath, data[1], data[2]));
        }
        init(playerList);
    }

    public SeminarContest(Collection<SeminorPlayerData> players) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        init(players);
    }

    public SeminarContest(Collection<SeminorPlayerData> players, SeminorPlayerFactory playerFactory) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        init(players, playerFactory);
    }

    protected void init(Collection<SeminorPlayerData> playerList) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        this.playerDataList = playerList;
        contestResource = new ContestResource();
        playerMap = new LinkedHashMap<>();
        playerBidiMap = new BidiMap<>();
        int i = 0;
        for (SeminorPlayerData playerData : playerList) {
            // newInstance needs an accessible no-argument constructor, and each entry creates its
            // own instance.
            Player player = (Player) Class.forName(playerData.getClassPath()).newInstance();
            Role role = playerData.getRole();
            String name = playerData.getName();
            // i advances with every entry, so names get indexes 0 to n-1 in iteration order.
            contestResource.setName(i++, name);
            playerMap.put(player, role);
            playerBidiMap.put(player, playerData);
        }
    }

    protected void init(Collection<SeminorPlayerData> playerList, SeminorPlayerFactory playerFactory)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        this.playerDataList = playerList;
        contestResource = new ContestResource();
        playerMap = new LinkedHashMap<>();
        playerBidiMap = new BidiMap<>();
        int i = 0;
        for (SeminorPlayerData playerData : playerList) {
            // Unlike the other init, this one delegates instance creation to the factory, which
            // may throw IOException.
            Player player = playerFactory.createPlayer(playerData);
            Role role = playerData.getRole();
            String name = playerData.getName();
            contestResource.setName(i++, name);
            playerMap.put(player, role);
            playerBidiMap.put(player, playerData);
        }
    }

    public SeminorPlayerData getPlayerData(Player player) {
        return playerBidiMap.get(player);
    }

    public Map<Player, Role> getPlayerMap() {
        return playerMap;
    }

    public ContestResource getContestResource() {
        return contestResource;
    }
}
