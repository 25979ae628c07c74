/*
 * Turns board touches into moves for a local human player, acting both as the game's player and as
 * the board's touch listener. takeTurn highlights the origin of every legal move and registers
 * this object for touches. onTouch then runs a small state machine: pick a piece, pick a
 * destination, and, when both capture kinds are possible, pick which square to capture. Each
 * committed step goes through game.apply: a non-null result continues the turn as a capture chain
 * from the landing square, while null ends the turn and resets. The selection in progress is saved
 * to and restored from a Bundle under keys suffixed with the player id.
 */
package org.altarix.android.fanoronafree;

import android.content.res.Resources;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.altarix.android.fanorona.R;

public class HumanPlayer implements IPlayer, IBoard.ITouchMonitor {
	/**
	 * State 0, the initial value and what reset sets, means no turn is in progress and matches
	 * none of the cases in onTouch.
	 */
	private static final int STATE_START = 1;
	private static final int STATE_CHOSE_FROM = 2;
	private static final int STATE_BY_WHICH = 3;
	/**
	 * Every key gets "." plus playerId appended, so both players can share one Bundle; for
	 * example, player 2's state is stored under "humanPlayer.state.2".
	 */
	private static final String stateKey = "humanPlayer.state";
	private static final String curTurnIdKey = "humanPlayer.curTurnId";
	private static final String fromKey = "humanPlayer.from";
	private static final String toKey = "humanPlayer.to";
	private static final String forApproachKey = "humanPlayer.forApproach";
	private static final String forWithdrawalKey = "humanPlayer.forWithdrawal";
	private static final String possibleDestsKey = "humanPlayer.possibleDests";
	private static final String placesThisTurnKey = "humanPlayer.placesThisTurn";
	private static final String nameKey = "humanPlayer.name";
	private int state = 0;
	private int playerId = 0;
	private Game game;
	private int curTurnId = -1;
	private IReadOnlyBoard.Position from = null;
	private IReadOnlyBoard.Position to = null;
	private IReadOnlyBoard.Position forApproach = null;
	private IReadOnlyBoard.Position forWithdrawal = null;
	/**
	 * Destinations accepted by the next touch in STATE_CHOSE_FROM; after a capture, it holds the
	 * continuation squares returned by game.apply.
	 */
	private List<IReadOnlyBoard.Position> possibleDests = null;
	/**
	 * Every square the moving piece has occupied this turn, starting with from; it is passed to
	 * game.apply with each step.
	 */
	private List<IReadOnlyBoard.Position> placesThisTurn = null;
	private String name;

	/**
	 * playerId is set before loadState because loadState builds its keys from it; loadState then
	 * replaces the name with the saved one.
	 */
	public HumanPlayer(Bundle b, String playerName, int id) {
		this.name = playerName;
		this.playerId = id;
		if (b!=null) {
			loadState(b);
		}
	}

	@Override
	public synchronized void loadState(Bundle b) {
		String infix = "." + Integer.toString(playerId);
		// Missing keys give 0 from getInt, and null from Position.load and loadList, so a player
		// saved as not current comes back with no selection.
		this.state = b.getInt(stateKey + infix);
		this.curTurnId = b.getInt(curTurnIdKey + infix);
		this.from = IReadOnlyBoard.Position.load(b, fromKey + infix);
		this.to = IReadOnlyBoard.Position.load(b, toKey + infix);
		this.forApproach = IReadOnlyBoard.Position.load(b, forApproachKey + infix);
		this.forWithdrawal = IReadOnlyBoard.Position.load(b, forWithdrawalKey + infix);
		this.possibleDests = IReadOnlyBoard.Position.loadList(b, possibleDestsKey + infix);
		this.placesThisTurn = IReadOnlyBoard.Position.loadList(b, placesThisTurnKey + infix);
		this.name = b.getString(nameKey + infix);
	}

	@Override
	public void saveState(Bundle b, boolean isCurrentPlayer) {
		String infix = "." + Integer.toString(playerId);
		b.putInt(stateKey + infix, state);
		b.putInt(curTurnIdKey + infix, curTurnId);
		if (isCurrentPlayer) {
			// the move in progress is only saved for the player whose turn it is:
			if (from != null) {
				from.save(b, fromKey + infix);
			}
			if (to != null) {
				to.save(b, toKey + infix);
			}
			if (forApproach != null) {
				forApproach.save(b, forApproachKey + infix);
			}
			if (forWithdrawal != null) {
				forWithdrawal.save(b, forWithdrawalKey + infix);
			}
			if (possibleDests != null) {
				IReadOnlyBoard.Position.saveList(b, possibleDestsKey + infix, possibleDests);
			}
			if (placesThisTurn != null) {
				IReadOnlyBoard.Position.saveList(b, placesThisTurnKey + infix, placesThisTurn);
			}
		}
		b.putString(nameKey + infix, name);
	}

	/**
	 * curTurnId and name survive a reset.
	 */
	private void reset() {
		state = 0;
		forWithdrawal = null;
		forApproach = null;
		to = null;
		from = null;
		placesThisTurn = null;
		possibleDests = null;
	}

	@Override
	public void newGame() {
		reset();
	}

	@Override
	public void setGame(Game _game) {
		game = _game;
	}

	@Override
	public synchronized void takeTurn(int turnId) {
		// This id is passed to game.apply and incremented after each chained step.
		curTurnId = turnId;
		IBoard board = game.getBoard();
		Iterator<IBoard.Move> i = Utilities.legalMoves(board, playerId, null);
		while (i.hasNext()) {
			IBoard.Move m = i.next();
			board.highlight(m.getFrom(), IBoard.HighlightPossibleMove);
		}
		board.setTouchMonitor(this);
		state = STATE_START;
	}

	@Override
	public synchronized void onTouch(IBoard board, int h, int k) {
		List<IReadOnlyBoard.Position> nextSteps = null;
		int origState = state;
		switch (state) {
		case STATE_START:
			if (board.get(h, k) != playerId) {
				// touched a non-player piece: ignore it:
				return;					
			}
			if (!board.isHighlighted(h, k, IBoard.HighlightPossibleMove)) {
				// selected a piece from which a move is not legal: ignore it:
				return;
			}
			// This is the choice of the position from which our piece
			// will move:
			from = new IReadOnlyBoard.Position(h, k);
			placesThisTurn = new Vector<IReadOnlyBoard.Position>();
			placesThisTurn.add(from);
			possibleDests = new Vector<IReadOnlyBoard.Position>();
			// Collect the distinct destinations reachable from this piece:
			Iterator<IBoard.Move> i = Utilities.legalMoves(board, playerId, from);
			while (i.hasNext()) {
				IReadOnlyBoard.Position to = i.next().getTo();
				boolean already = false;
				for (IReadOnlyBoard.Position p: possibleDests) {
					if (p.equals(to)) {
						already = true;
					}
				}
				if (!already) {
					possibleDests.add(to);
				}
			}
			game.getBoard().clearChoiceHighlights();
			// The state stays STATE_START, so the player can touch another highlighted piece.
			if (possibleDests.isEmpty()) {
				// This piece is blocked: no legal destinations:
				game.checkpoint();
				possibleDests = null;
				return;
			}
			game.setActive(from);
			for (IReadOnlyBoard.Position p: possibleDests) {
				game.getBoard().highlight(p, IBoard.HighlightPossibleMove);
			}
			state = STATE_CHOSE_FROM;
			game.playerIsActing(playerId);
			break;
		case STATE_CHOSE_FROM:
			boolean legal = false;
			// A touch outside possibleDests is ignored and leaves the state unchanged.
			for (IReadOnlyBoard.Position p: possibleDests) {
				if (p.getH()==h && p.getK()==k) {
					legal = true;
					break;
				}
			}
			if (!legal) {
				return;
			}
			game.getBoard().clearChoiceHighlights();
			to = new IReadOnlyBoard.Position(h, k);
			placesThisTurn.add(to);
			// If capture is possible both ways, ask which one to make:
			boolean byWithdrawal = false;
			// The player is asked only when both kinds are possible; with only approach, or no
			// capture, byWithdrawal stays false.
			Game.CanCapture cc = game.canCapture(playerId, from, to);
			if (cc.getByWithdrawal()) {
				if (cc.getByApproach()) {
					state = STATE_BY_WHICH;
					game.playerIsActing(playerId);
					// Moving from (2,2) to (3,2) gives the approach target (4,2) and the
					// withdrawal target (1,2).
					forApproach = from.nextByApproach(to);
					forWithdrawal = from.nextByWithdrawal(to);
					game.getBoard().highlight(forApproach,
					    IBoard.HighlightPossibleCapture);
					game.getBoard().highlight(forWithdrawal,
					    IBoard.HighlightPossibleCapture);
					// Wait for our second touch event...
					return;
				} else {
					byWithdrawal = true;
				}
			}
			// Commit the move:
			game.getBoard().setTouchMonitor(null);
			try {
				nextSteps = game.apply(playerId,
				    new IBoard.Move(from, to, byWithdrawal), placesThisTurn, curTurnId);
			} catch (IBoard.InvalidMove e) {
				// Should have been prevented by testing legality
				// w.r.t. possibleDests above.
			}
			// A null result ends the turn and returns to state 0. Otherwise the piece stays marked
			// active, and the turn id advances so the next step uses a new id.
			if (nextSteps==null) {
				game.clearActive();
				reset();
			} else {
				game.setActive(to);
				curTurnId++;
			}
			game.playerIsActing(playerId);
			break;
		case STATE_BY_WHICH:
			// this is our final choice: how we capture:
			IReadOnlyBoard.Position p = new IReadOnlyBoard.Position(h, k);
			byWithdrawal = false;
			// Touching the withdrawal target chooses withdrawal and touching the approach target
			// chooses approach; any other square is ignored and the state stays STATE_BY_WHICH.
			if (p.equals(forWithdrawal)) {
				byWithdrawal = true;
			} else if (!p.equals(forApproach)) {
				return;
			}
			game.playerIsActing(playerId);
			game.getBoard().clearChoiceHighlights();
			game.getBoard().setTouchMonitor(null);
			try {
				nextSteps = game.apply(playerId,
				    new IBoard.Move(from, to, byWithdrawal), placesThisTurn, curTurnId);
			} catch (IBoard.InvalidMove ee) {
			}
			if (nextSteps==null) {
				game.clearActive();
				reset();
			} else {
				game.setActive(to);
				curTurnId++;
			}
			break;
		}
		// If the move went through, continue the turn from the new position:
		if (nextSteps != null) {
			if (origState != STATE_START) {
				game.enableEndTurn();
			}
			// The landing square becomes the new origin, and placesThisTurn is kept, so the next
			// touch in STATE_CHOSE_FROM extends the same capture chain.
			from = to;
			to = null;
			possibleDests = nextSteps;
			game.getBoard().clearChoiceHighlights();
			for (IReadOnlyBoard.Position position: possibleDests) {
				game.getBoard().highlight(position,
				    IBoard.HighlightPossibleCapture);
			}
			state = STATE_CHOSE_FROM;
			game.getBoard().setTouchMonitor(this);
		}
		// Reached only by touches that were acted on; the early returns above skip it, and the
		// blocked-piece path checkpoints on its own.
		game.checkpoint();
	}

	@Override
	public void resumeTurn(int turnId) {
		// Only the listener is re-registered; state and selection come from loadState.
		game.getBoard().setTouchMonitor(this);
	}

	@Override
	public void cancelTurn() {
	}

	/**
	 * Maps the AIPlayer level constants to win achievements; any other level gives null, and no
	 * level achievement is counted.
	 */
	private Achievements.Achievement
	achievementForLevel(int level)
	{
		Achievements.Achievement achievement;
		switch (level) {
		case AIPlayer.EASY_LEVEL:
			achievement = Achievements.EASY_WIN;
			break;
		case AIPlayer.MEDIUM_LEVEL:
			achievement = Achievements.MEDIUM_WIN;
			break;
		case AIPlayer.HARD_LEVEL:
			achievement = Achievements.HARD_WIN;
			break;
		case AIPlayer.VERY_HARD_LEVEL:
			achievement = Achievements.VERY_HARD_WIN;
			break;
		default:
			achievement = null;
			break;
		}
		return achievement;
	}

    @Override
    public void won(int score, boolean wonAlready) {
        // Nothing is recorded for a repeated win or for a multiplayer game.
        if (wonAlready || game.isMultiplayer()) {
            return;
        }
        long elapsedMS = game.msSinceGameStarted();
        // Update the leaderboard score:
        game.getLeaderboard().update(score);
        // Complete the achievement counters that are independent
        // of the level of the opponent:
        game.achievements.incrAchievementCounter(Achievements.VETERAN);
        // 2*60*1000 ms is two minutes.
        if (elapsedMS <= 2*60*1000) {
            game.achievements.incrAchievementCounter(Achievements.LIGHTNING_PLAY);
        }
        // Recorded achievement for level of opponent:
        // Outside multiplayer the opponent is taken to be an AIPlayer, and the cast throws
        // otherwise.
        int level = ((AIPlayer) game.getPlayer(Utilities.otherPlayer(playerId))).getLevel();
        Achievements.Achievement achievement = achievementForLevel(level);
        if (achievement != null) {
            game.achievements.incrAchievementCounter(achievement);
        }
        // The thresholds nest: 12 remaining pieces count STRONG_VICTORY and DECISIVE_VICTORY but
        // not OVERWHELMING_VICTORY.
        int count = game.getBoard().numPieces(playerId);
        if (count >= 5) {
            game.achievements.incrAchievementCounter(Achievements.STRONG_VICTORY);
            if (count >= 10) {
                game.achievements.incrAchievementCounter(Achievements.DECISIVE_VICTORY);
                if (count >= 15) {
                    game.achievements.incrAchievementCounter(Achievements.OVERWHELMING_VICTORY);
                }
            }
        }
    }

	@Override
	public String name() {
		// Falls back to "Human" when no name was given or loaded.
		return name==null ? "Human" : name;
	}

	@Override
	public String youWon() {
		Resources res = game.getContext().getResources();
		return name==null ? res.getString(R.string.humanWon) : 
			res.getString(R.string.humanWonTurnFormat, name);
	}

	@Override
	public String yourTurn() {
		Resources res = game.getContext().getResources();
		return name==null ? res.getString(R.string.humansTurn) :
			res.getString(R.string.humanNameTurnFormat, name);
	}

	@Override
	public boolean isHuman() {
		return true;
	}

	@Override
	public int getKind() {
		return KIND_LOCAL_HUMAN;
	}

}
