/* Plain stand-in for the game engine (a host program not rebuilt here): starts a logged game of given players in a window. */
package org.milaren.client.ui.bin;

import java.io.File;
import java.util.Map;

import org.milaren.client.ui.GameFrame;
import org.milaren.client.ui.res.MilaRenResource;
import org.milaren.common.data.Player;
import org.milaren.common.data.Role;
import org.milaren.common.net.GameSetting;
import org.milaren.common.util.CalendarTools;
import org.milaren.server.MilaRenGame;
import org.milaren.server.net.DirectConnectServer;

public class GUIRoleRequestStarter {
	/** Plays the players with their requested roles, logged in logDir, shown in a GameFrame. */
	public static void start(Map<Player, Role> playerMap, String logDir, MilaRenResource resource) {
		MilaRenGame game = new MilaRenGame(GameSetting.getDefaultGame(playerMap.size()), new DirectConnectServer(playerMap));
		String time = CalendarTools.toDateTime(System.currentTimeMillis()).replaceAll("[\\s/:]", "");
		game.setLogFile(new File(logDir, "game" + time + System.nanoTime() + ".log"));
		new GameFrame(resource, game);
	}
}
