package org.altarix.android.fanoronafree;

import android.os.Bundle;

/**
 * A participant that Game tells when to play, win, save and restore.
 */
public interface IPlayer {
    public void setGame(Game game);
	public void newGame();
    // The integer identifies which turn this is:
	public void takeTurn(int turnId);
	public void resumeTurn(int turnId); // e.g. after reloading state
	public void cancelTurn();

	/**
	 * Whether this player is a local human.
	 */
	public boolean isHuman();
	public String name();
	public String yourTurn();
	public void won(int score, boolean wonAlready);
	public String youWon();
	public void loadState(Bundle b);
	public void saveState(Bundle b, boolean isCurrentPlayer);
	public int getKind();

	/**
	 * Values returned by getKind.
	 */
	public static final int KIND_LOCAL_HUMAN = 1;
	public static final int KIND_LOCAL_AI = 2;

	// Keys identifying the kind of each player:
	public static final String PLAYER1_KIND_KEY = "PLAYER1_KIND_KEY";
	public static final String PLAYER2_KIND_KEY = "PLAYER2_KIND_KEY";
}
