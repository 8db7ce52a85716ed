/*
 * Rebuilds a game from the leading lines of a fixed log file and opens it in the game window with
 * Japanese resources. Each consecutive line whose second comma field is "status" adds a new sample
 * player with the role named in the fourth field. Reading stops at the first line of any other
 * kind. The player-to-role map then feeds a direct-connect server and a game with default
 * settings.
 */
package org.milaren.contest.bin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.ne.kuramae.torix.util.LineReader;

import org.milaren.client.base.smpl.SampleRoleAssignPlayer;
import org.milaren.client.ui.GameFrame;
import org.milaren.client.ui.res.MilaRenResource;
import org.milaren.client.ui.res.JapaneseResource;
import org.milaren.common.data.Player;
import org.milaren.common.data.Role;
import org.milaren.common.net.GameSetting;
import org.milaren.server.MilaRenGame;
import org.milaren.server.net.DirectConnectServer;
import org.milaren.server.net.GameServer;

public class LogViewer {
	String logFile;
	MilaRenResource resource;
	public static void main(String[] args) throws IOException{
		LogViewer logViewer = new LogViewer("./log/contest20150307093152.log");
		logViewer.start();
	}
	
	public LogViewer(String logFile){
		this.logFile = logFile;
		resource = new JapaneseResource();
	}
	public void start() throws IOException{
		Map<Player,Role> playerMap = getPlayerMap();
		GameSetting gameSetting = new GameSetting();
		GameServer gameServer = new DirectConnectServer(playerMap);
		MilaRenGame game = new MilaRenGame(gameSetting, gameServer);
		new GameFrame(resource, game);
	}
	private Map<Player, Role> getPlayerMap() throws IOException {
		Map<Player,Role> playerMap = new HashMap<Player,Role>();
		for(String line:LineReader.read(logFile)){
			String[] data = line.split(",");
			// Every line read needs at least two comma fields, and status lines need four.
			// Role.valueOf throws IllegalArgumentException for a name that is not a Role constant.
			if(data[1].equals("status"))
				playerMap.put(new SampleRoleAssignPlayer(), Role.valueOf(data[3]));
			else
				break;
		}
		return playerMap;
	}

}
