/*
 * Unchecked contest failure that ties a player's data to a message and the underlying throwable;
 * PreContest unwraps it to drop that player and record the cause.
 */
package org.milaren.contest;

import org.milaren.contest.util.PlayerData;

public class PlayerException extends ContestRuntimeException {

	private static final long serialVersionUID = 1L;

	PlayerData playerData;
	
	Throwable exception;
	String text;

	public PlayerException(PlayerData playerData, String text, Throwable e) {
		this.playerData = playerData;
		this.text = text;
		this.exception = e;
	}
	
	public PlayerData getPlayerData(){
		return playerData;
	}
	
	public Throwable getException(){
		return exception;
	}
	
	public String getText(){
		return text;
	}
	

}
