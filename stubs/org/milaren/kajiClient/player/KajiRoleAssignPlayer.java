/* Plain stand-in for the game engine (a host program not rebuilt here): a sample player. */
package org.milaren.kajiClient.player;

import org.milaren.client.base.smpl.SampleRoleAssignPlayer;

public class KajiRoleAssignPlayer extends SampleRoleAssignPlayer {
}
