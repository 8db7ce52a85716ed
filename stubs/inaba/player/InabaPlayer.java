/* Plain stand-in for the game engine (a host program not rebuilt here): a sample player. */
package inaba.player;

import org.milaren.client.base.smpl.SampleRoleAssignPlayer;

public class InabaPlayer extends SampleRoleAssignPlayer {
}
