/* Plain stand-in for the game engine (a host program not rebuilt here): a window showing the roles and the winner of a game. */
package org.milaren.client.ui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.milaren.client.ui.res.MilaRenResource;
import org.milaren.common.data.Agent;
import org.milaren.server.GameData;
import org.milaren.server.MilaRenGame;

public class GameFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private final JTextArea textArea = new JTextArea(20, 40);

	/** Shows the window and plays the game on a background thread. */
	public GameFrame(final MilaRenResource resource, final MilaRenGame game) {
		super("Game");
		textArea.setEditable(false);
		add(new JScrollPane(textArea));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				game.start();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						fill(resource, game);
					}
				});
			}
		}).start();
	}

	private void fill(MilaRenResource resource, MilaRenGame game) {
		StringBuilder sb = new StringBuilder();
		GameData data = game.getGameData();
		for (Agent agent : data.getAgentList()) {
			sb.append(resource.getAgentName(agent)).append('\t').append(resource.getRoleName(data.getRole(agent))).append('\n');
		}
		sb.append(resource.getTeamName(game.getWinner()));
		textArea.setText(sb.toString());
	}
}
