/*
 * Runs a Fanorona game between two IPlayer objects on an IBoard. apply executes a move, removes
 * the captured line of pieces, and then either returns follow-up capture targets for the same
 * player or hands the turn over, with gameOver announcing a winner. Each game state is a Bundle
 * snapshot (saveSingleState/loadSingleState) kept in an undo/redo History, which is persisted to
 * shared preferences and read back from there lazily. curTurnId rises with every applied move, and
 * apply ignores calls with a stale turn id or the wrong player. The aiPlayerPaused flag keeps
 * non-human players from being asked to move until resumeAIPlayer; sound players are created
 * lazily and released by close.
 */
package org.altarix.android.fanoronafree;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.altarix.android.fanorona.R;

public class Game
	implements Achievements.IAchievementListener
{
	/**
	 * Result of canCapture: which capture kinds a move would make. The no-argument constructor
	 * means neither.
	 */
	public class CanCapture
	{
		public CanCapture()
		{
			_byWithdrawal = false;
			_byApproach = false;
		}

		public CanCapture(boolean byApproach, boolean byWithdrawal)
		{
			_byApproach = byApproach;
			_byWithdrawal = byWithdrawal;
		}
		
		public boolean getByApproach()
		{
			return _byApproach;
		}
		
		public boolean getByWithdrawal()
		{
			return _byWithdrawal;
		}
		
		private boolean _byWithdrawal;
		private boolean _byApproach;
	}

	/**
	 * Keys inside a snapshot Bundle; historyPositionKey and numHistoryBundlesKey are also written
	 * straight into preferences by History.save, and aiPlayerPausedKey only into the transient
	 * state.
	 */
	private static final String historyPositionKey = "game.historyPosition";
	private static final String historyKeyPrefix = "game.history.";
	private static final String numHistoryBundlesKey = "game.numHistoryBundles2";
	private static final String curPlayerKey = "game.firstPlayer";
	private static final String curTurnIdKey = "game.curTurnId";
	private static final String useForcedCapturesKey = "game.useForcedCaptures";
	private static final String lastPlayerActedKey = "game.lastPlayerActed";
	private static final String numCapturesInMoveKey = "game.numCapturesInMove";
	private static final String numPiecesCapturedThisMoveKey = "game.numPiecesCapturedThisMove";
	private static final String aiPlayerPausedKey = "game.aiPlayerPaused";

	public Game(IBoard _board, Bundle state, IStatusDisplay _statusDisplay, IPlayer _player1, 
			IPlayer _player2, int firstPlayer, Context _context, fanorona _fanorona, boolean _useForcedCaptures)
	{
		board = _board;
		statusDisplay = _statusDisplay;
		context = _context;
		fanorona = _fanorona;
		leaderboard = new Leaderboard(context);
		achievements = new Achievements(context);
		achievements.setAchievementListener(this);
		assert firstPlayer == 1 || firstPlayer == 2;
		// Shows the given first player before any saved state replaces it.
		fanorona.onCurrentPlayer(firstPlayer);
		// Read before the history, so the pause flag is known when deciding below whether to
		// resume a turn.
		loadTransientState(state);
		// loadHistory passes the new players explicitly because the player fields are still unset
		// here; they are assigned and bound to this game only afterwards.
		if (!loadHistory(_player1, _player2))
		{
			newGame(_player1, _player2, firstPlayer, _useForcedCaptures);
		}
		else
		{
			player1 = _player1;
			player2 = _player2;
			player1.setGame(this);
			player2.setGame(this);

			// An unfinished game resumes the saved turn id of the current player unless that
			// player is a paused AI; a finished one only shows the win message, without calling
			// gameOver.
			if (board.winner() == 0)
			{
				IPlayer p = getPlayer(curPlayer);
				if (!aiPlayerPaused || p.isHuman())
				{
					fanorona.onCurrentPlayer(curPlayer);
					statusDisplay.show(p.yourTurn());
					p.resumeTurn(curTurnId);
				}
			}
			else
			{
				statusDisplay.show(getPlayer(board.winner()).youWon());
			}
		}
	}

	/**
	 * The getters below recreate released players on demand, so sounds still work after close.
	 */
	public synchronized void close()
	{
		if (player1_click != null)
		{
			player1_click.release();
			player1_click = null;
		}
		if (player2_click != null)
		{
			player2_click.release();
			player2_click = null;
		}

		for (MediaPlayer cheer : cheers)
		{
			cheer.release();
		}
		
		cheers.clear();
	}
	
	public void finalize()
	{
		close();
	}
	
	private synchronized MediaPlayer getPlayer1Click()
	{
		if (player1_click == null)
		{
			player1_click = MediaPlayer.create(context, R.raw.player1_click);
		}

		return player1_click;
	}
	
	private synchronized MediaPlayer getPlayer2Click()
	{
		if (player2_click == null)
		{
			player2_click = MediaPlayer.create(context, R.raw.player2_click);
		}

		return player2_click;
	}
	
	public static Bundle extractCurrentState(Bundle state)
	{
		// Example: historyPosition 3 returns the bundle stored under game.history.3; a bundle
		// without that key, or null, is returned unchanged.
		return (state != null && state.containsKey(historyPositionKey)) ?
				state.getBundle(gameHistoryKey(state.getInt(historyPositionKey))) :
				state;
	}
	
	/**
	 * The snapshot that loadHistory resumes from these preferences, or null if none is saved. The
	 * players of the saved game are made from it before the Game loads it.
	 */
	public static Bundle savedCurrentState(SharedPreferences prefs)
	{
		History h = new History(prefs);
		return h.isEmpty() ? null : h.curElement();
	}
	
	public synchronized boolean loadHistory()
	{
		return loadHistory(player1, player2);
	}
	
	private static String gameHistoryKey(int i)
	{
		return historyKeyPrefix + i;
	}
	
	/**
	 * Returns false and keeps the current history when preferences hold no snapshots.
	 */
	public synchronized boolean loadHistory(IPlayer _player1, IPlayer _player2)
	{
		// This will load the last known history, if any. History will stay
		// in preferences
		// to avoid clogging memory, so as the history is gone backwards
		// through and
		// saved states are needed, they will be loaded from preferences.
		/*
		 * Each state is saved under a key game.history.%d, where %d is the
		 * index in the history.
		 * The total number of states is given by game.numHistoryBundles2.
		 * The current position in the history is given by
		 * game.historyPosition.
		 */

		History h = new History(PreferenceManager.getDefaultSharedPreferences(context));
		
		Log.d("fanorona.Game.loadHistory()", "newHistory.size()==" + h.size());
		
		if (h.isEmpty())
		{
			return false;
		}
		
		history = h;

		Log.d("fanorona.Game.loadHistory()", "historyPosition==" + history.position());
		
		// Only the current snapshot is read now; the others stay placeholders until elementAt
		// needs them.
		loadSingleState(history.curElement(), _player1, _player2);

		return true;
	}
	
	public synchronized void loadSingleState(Bundle state)
	{
		loadSingleState(state, player1, player2);
	}
	
	public synchronized void loadSingleState(Bundle state, IPlayer _player1, IPlayer _player2)
	{
		// Missing values fall back: curPlayer and curTurnId to 0, useForcedCaptures to true,
		// lastPlayerActed to -1, both capture counts to 0.
		curPlayer = state.getInt(curPlayerKey);
		curTurnId = state.getInt(curTurnIdKey);
		useForcedCaptures = state.getBoolean(useForcedCapturesKey, true);
		lastPlayerActed = state.getInt(lastPlayerActedKey, -1);
		numCapturesInMove = state.getInt(numCapturesInMoveKey, 0);
		numPiecesCapturedThisMove = state.getInt(numPiecesCapturedThisMoveKey, 0);

		_player1.loadState(state);
		_player2.loadState(state);
		board.loadState(state);
		
		fanorona.onCurrentPlayer(curPlayer);
	}

	public synchronized void saveHistory(SharedPreferences.Editor editor)
	{
		// Only fills the editor; the caller commits it. The current preferences are passed so that
		// keys no longer needed can be removed.
		history.save(editor, PreferenceManager.getDefaultSharedPreferences(context));
	} 
	
	public synchronized void saveSingleState(Bundle state)
	{
		state.putInt(curPlayerKey, curPlayer);
		state.putInt(curTurnIdKey, curTurnId);
		state.putBoolean(useForcedCapturesKey, getUseForcedCaptures());
		state.putInt(lastPlayerActedKey, lastPlayerActed);
		state.putInt(numCapturesInMoveKey, numCapturesInMove);
		state.putInt(numPiecesCapturedThisMoveKey, numPiecesCapturedThisMove);
		board.saveState(state);
		// The player kinds are stored so that the players of a saved game can be rebuilt from
		// savedCurrentState; each player is told whether it is the one to move.
		state.putInt(IPlayer.PLAYER1_KIND_KEY, player1.getKind());
		state.putInt(IPlayer.PLAYER2_KIND_KEY, player2.getKind());
		player1.saveState(state, curPlayer == 1);
		player2.saveState(state, curPlayer == 2);
	}
	
	// One-character symbol for a highlight mask, for debug output.
	private char highlightChar(int highlights)
	{
		// A mask that is not exactly one of the listed values gives '*'.
		switch (highlights)
		{
			case 0: return ' ';
			case IBoard.HighlightPossibleMove: return 'm';
			case IBoard.HighlightPossibleCapture: return 'c';
			case IBoard.HighlightAlreadyBeenThere: return 'F';
			case IBoard.HighlightTombstone: return 't';
			case IBoard.HighlightTouching: return 'T';
			case IBoard.HighlightActive: return 'a';
			default: return '*';
		}
	}
	
	private void logSingleState(String tag, Bundle state)
	{
	}

	private void logHistory(String tag)
	{
	}

	public synchronized void checkpoint()
	{
		Bundle state = new Bundle();
		
		saveSingleState(state);
		// Appending discards any redo entries after the current position.
		history.add(state);

		logHistory("fanorona.Game.checkpoint.after");
	}
	
	private synchronized void rollTo(int newPosition)
	{
		// Out-of-range positions are ignored.
		if (newPosition >= 0 && newPosition < history.size())
		{
			history.moveTo(newPosition);

			Bundle state = history.curElement();
			
			if (state != null)
			{
				// Pending turns are cancelled before the snapshot replaces board and players, and
				// the touch monitor is dropped; then the restored player resumes with the saved
				// turn id.
				player1.cancelTurn();
				player2.cancelTurn();
				loadSingleState(state);
				board.setTouchMonitor(null);
				IPlayer p = getPlayer(curPlayer);
				statusDisplay.show(p.yourTurn());
				p.resumeTurn(curTurnId);
				logHistory("fanorona.Game.rollTo.after");
			}
		}
	}
	
	/**
	 * Walks from the current position in steps of dh to the nearest snapshot whose player to move
	 * equals the controlling player. Example: human player 1 against an AI at position 5, where
	 * snapshot 4 has player 2 to move and snapshot 3 player 1: rollback lands on 3. If none
	 * matches, nothing changes.
	 */
	private synchronized void rollInDirection(int dh)
	{
		int newPosition = history.position() + dh;
		while (newPosition >= 0 && newPosition < history.size())
		{
			if (history.elementAt(newPosition).getInt(curPlayerKey, -1) == getControllingPlayer())
			{
				rollTo(newPosition);
				break;
			}

			newPosition += dh;
		}
	}
	
	public synchronized void rollback()
	{
		rollInDirection(-1);
	}
	
	public synchronized void rollforward()
	{
		rollInDirection(1);
	}

	public synchronized void rollbackOrForward(boolean forward)
	{
		if (forward)
		{
			rollforward();
		}
		else
		{
			rollback();
		}
	}

	public void post(Runnable r)
	{
		// The handler was created with the thread that built this Game, so the runnable runs on
		// that thread's looper.
		handler.post(r);
	}
	
	public synchronized IPlayer getPlayer(int player)
	{
		assert player == 1 || player == 2;
		return (player == 1 ? player1 : player2);
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public Leaderboard getLeaderboard()
	{
		return leaderboard;
	}
	
	public IBoard getBoard()
	{
		return board;
	}
	
	public synchronized int getControllingPlayer()
	{
		IPlayer p = getPlayer(curPlayer);
		// 3 - curPlayer swaps 1 and 2, so an AI to move yields its human opponent; e.g. AI player
		// 2 to move gives 1.
		return p.isHuman() ? curPlayer : 3 - curPlayer;
	}
	
	public synchronized int getCurPlayer()
	{
		return curPlayer;
	}

	private boolean enableSound()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sounds", false);
	}
	
	public synchronized void playerIsActing(int player)
	{
		// The first action of a player resets move highlights and per-move counters; further calls
		// by the same player during a capture chain keep them.
		if (player != lastPlayerActed)
		{
			board.clearMoveHighlights();
			lastPlayerActed = player;
			numCapturesInMove = 0;
			numPiecesCapturedThisMove = 0;
		}
	}

	/**
	 * Returns the positions the player may continue to after a capture, or null when the turn
	 * passed, the game ended, or the call was ignored.
	 */
	public synchronized List<IReadOnlyBoard.Position> apply(int playerId, IBoard.Move move, List<IReadOnlyBoard.Position> placesThisTurn, int turnId)
			throws IBoard.InvalidMove
	{
		List<IReadOnlyBoard.Position> forcedMoves = null;
		if (turnId == curTurnId && playerId == curPlayer)
		{
			int otherId = Utilities.otherPlayer(playerId);
			int otherCountBefore = board.numPieces(otherId);
			IPlayer player = getPlayer(curPlayer);

			playerIsActing(playerId);
			// Stop is offered again only if this move goes on with a capture (enableEndTurn).
			endTurnEnabled = false;
			
			// Execute the move
			board.movePiece(playerId, move);

			if (enableSound())
			{
				MediaPlayer click = (playerId == 1 ? getPlayer1Click() : getPlayer2Click());
				click.start();
			}

			// Now capture.
			board.highlight(move.getFrom(), IBoard.HighlightAlreadyBeenThere);

			boolean madeCapture = false;
			// Capture line: by approach it starts beyond the landing point in the move's
			// direction; by withdrawal behind the start in the opposite direction. Example: (2,2)
			// to (2,3) gives dh=0, dk=1; by approach it checks (2,4), (2,5)..., by withdrawal
			// (2,1), (2,0).
			int dh = move.getTo().getH() - move.getFrom().getH();
			int dk = move.getTo().getK() - move.getFrom().getK();
			IReadOnlyBoard.Position cur;
			if (move.getByWithdrawal())
			{
				cur = move.getFrom();
				dh = -dh;
				dk = -dk;
			}
			else
			{
				cur = move.getTo();
			}

			// Now, remove all the pieces in that direction and that color.
			for (cur = cur.step(dh, dk); cur.legal() && board.get(cur) == otherId; cur = cur
					.step(dh, dk))
			{
				board.set(cur, IReadOnlyBoard.Empty, true);
				madeCapture = true;
			}

			// Every applied move, including each step of a chain, gets a new turn id, so callbacks
			// holding the old id are rejected.
			curTurnId++;

			if (madeCapture)
			{
				numCapturesInMove++;
				int otherCountAfter = board.numPieces(otherId);
				int numCaptured = otherCountBefore - otherCountAfter;
				numPiecesCapturedThisMove += numCaptured;
				// Only a human playing against an AI earns these. Each capture from the third of a
				// move on adds to SHORT_RAMPAGE (from the sixth on also LONG_RAMPAGE); each
				// capture once the move's running total reaches 5 pieces adds to BIG_CAPTURE (from
				// 10 on also MEGA_CAPTURE).
				if (player.isHuman() && !isMultiplayer())
				{
					if (numCapturesInMove >= 3)
					{
						achievements.incrAchievementCounter(Achievements.SHORT_RAMPAGE);
						if (numCapturesInMove >= 6)
						{
							achievements.incrAchievementCounter(Achievements.LONG_RAMPAGE);
						}
					}

					if (numPiecesCapturedThisMove >= 5)
					{
						achievements.incrAchievementCounter(Achievements.BIG_CAPTURE);
						if (numPiecesCapturedThisMove >= 10)
						{
							achievements.incrAchievementCounter(Achievements.MEGA_CAPTURE);
						}
					}
				}
				
				// Collect follow-up captures from the landing position, excluding
				// places already visited this turn and the same direction again.
				forcedMoves = new Vector<IReadOnlyBoard.Position>();
				Iterator<IReadOnlyBoard.Position> i = move.getTo().adjacentPositions();
				while (i.hasNext()) 
				{
					IReadOnlyBoard.Position p = i.next();
					boolean skip = false;
					for (IReadOnlyBoard.Position p2 : placesThisTurn)
					{
						if (p2.equals(p))
						{
							skip = true;
							break;
						}
					}

					// A candidate must be empty and not visited this turn.
					if (skip || board.get(p) != IReadOnlyBoard.Empty)
					{
						continue;
					}

					dh = p.getH() - move.getTo().getH();
					dk = p.getK() - move.getTo().getK();
					// Continuing in the same direction is excluded. Example: landing at (2,3)
					// after dk=+1, neighbour (3,3) gives dh=1, dk=0; it is kept if (4,3) holds an
					// opponent piece (approach) or (1,3) does (withdrawal).
					if (dh != move.getTo().getH() - move.getFrom().getH() || 
					    dk != move.getTo().getK() - move.getFrom().getK())
					{
						// Check at p.step(dh, dk).
						IReadOnlyBoard.Position byApproach = p.step(dh, dk);
						if (byApproach.legal() && board.get(byApproach) == otherId)
						{
							forcedMoves.add(p);
						}
						else
						{
							IReadOnlyBoard.Position byWithdrawal = move.getTo().step(-dh, -dk);
							if (byWithdrawal.legal() && board.get(byWithdrawal) == otherId)
							{
								forcedMoves.add(p);
							}
						}
					}
				}

				// A non-empty list keeps the same player on move without a winner check; with no
				// opponent pieces left the list is empty and the win check below runs.
				if (!forcedMoves.isEmpty())
				{
					return forcedMoves;
				}
			}

			if (board.winner() == curPlayer)
			{
				gameOver(curPlayer);
			}
			else
			{
				// The turn passes even to a paused AI; its turn only starts later from
				// resumeAIPlayer.
				curPlayer = otherId;
				if (!aiPlayerPaused || (getPlayer(otherId).isHuman()))
				{
					fanorona.onCurrentPlayer(curPlayer);
					IPlayer p = getPlayer(curPlayer);
					statusDisplay.show(p.yourTurn());
					board.clearHighlights();
					if (isMultiplayer())
					{
						// Between two humans undo is dropped at each hand-over.
						clearHistory();
					}
					p.takeTurn(curTurnId);
				}
			}
		}

		return null;
	}

	private void clearHistory(boolean withCheckpoint)
	{
		history.clear();
		if (withCheckpoint)
		{
			checkpoint();
		}
	}

	private void clearHistory()
	{
		clearHistory(false);
	}

	public void pass()
	{
		endTurnEnabled = false;
		// Passing does not change curTurnId.
		curPlayer = Utilities.otherPlayer(curPlayer);
		if (isMultiplayer())
		{
			clearHistory();
		}
		IPlayer p = getPlayer(curPlayer);
		if (!aiPlayerPaused || p.isHuman())
		{
			fanorona.onCurrentPlayer(curPlayer);
			statusDisplay.show(p.yourTurn());
			board.clearHighlights();
			p.takeTurn(curTurnId);
		}
	}

	public synchronized CanCapture canCapture(
		int player, 
		IReadOnlyBoard.Position from,
		IReadOnlyBoard.Position to)	
	{
		// No capture if the start is not the player's piece or the target is occupied.
		if (board.get(from) != player)
		{
			return new CanCapture();
		}
		
		if (board.get(to) != IReadOnlyBoard.Empty)
		{
			return new CanCapture();
		}

		IReadOnlyBoard.Position approaching = from.nextByApproach(to);
		IReadOnlyBoard.Position withdrawing = from.nextByWithdrawal(to);
		// A null position from nextByApproach or nextByWithdrawal counts as no capture.
		boolean byApproach = 
			(approaching != null && board.get(approaching) == Utilities.otherPlayer(player));
		boolean byWithdrawal = 
			(withdrawing != null && board.get(withdrawing) == Utilities.otherPlayer(player));
		return new CanCapture(byApproach, byWithdrawal);
	}

	public synchronized void newGame(IPlayer _player1, IPlayer _player2, int firstPlayer, boolean _useForcedCaptures)
	{
		wonOnce = false;
		useForcedCaptures = _useForcedCaptures;
		player1 = _player1;
		player2 = _player2;
		player1.setGame(this);
		player2.setGame(this);
		curTurnId = 1;
		numCapturesInMove = 0;
		// With lastPlayerActed at -1 the first apply resets the remaining per-move counters
		// through playerIsActing.
		lastPlayerActed = -1;
		clearHistory(false);
		board.clear();
		player1.newGame();
		player2.newGame();
		// The first turn starts before the initial checkpoint is recorded, and the clock restarts
		// last.
		resumeGame(firstPlayer);
		checkpoint();
		timeGameStarted = Calendar.getInstance();
	}

	public long msSinceGameStarted()
	{
		// timeGameStarted is set when the Game is built and reset only by newGame, so for a
		// restored game this counts from construction.
		return Calendar.getInstance().getTimeInMillis() - timeGameStarted.getTimeInMillis();
	}
	
	private void resumeGame(int firstPlayer)
	{
		int winner = board.winner();
		// A board already holding a winner goes straight to gameOver.
		if (winner != 0)
		{
			gameOver(winner);
		}
		else
		{
			curPlayer = firstPlayer;
			IPlayer p = getPlayer(curPlayer);
			if (!aiPlayerPaused || p.isHuman())
			{
				fanorona.onCurrentPlayer(curPlayer);
				statusDisplay.show(p.yourTurn());
				p.takeTurn(curTurnId);
			}
		}
	}
	
	private synchronized MediaPlayer getCheer()
	{
		// The first call creates all four sounds; later calls pick one at random.
		if (cheers.isEmpty())
		{
			int[] cheerIds =
			{
				R.raw.cheer1,
				R.raw.cheer2,
				R.raw.cheer3,
				R.raw.tadah
			};
			for (int i = 0; i < cheerIds.length; ++i)
			{
				cheers.add(MediaPlayer.create(context, cheerIds[i]));
			}
		}

		return cheers.elementAt(Utilities.rand.nextInt(cheers.size()));
	}
	
	public synchronized void gameOver(int winner)
	{
		IPlayer p = getPlayer(winner);
		if (enableSound() && p.isHuman())
		{
			getCheer().start();
		}
		String msg = p.youWon();
		statusDisplay.show(msg);
		fanorona.say(msg);
		// won receives false on the first win report after newGame and true on any later one in
		// the same game.
		p.won(getBoard().numPieces(winner), wonOnce);
		wonOnce = true;
	}

	public void clearActive()
	{
		if (curActivePiece != null)
		{
			getBoard().clearHighlight(curActivePiece, IBoard.HighlightActive);
		}
		curActivePiece = null;
	}
	
	public void setActive(IReadOnlyBoard.Position p)
	{
		// At most one piece carries HighlightActive; setActive(null) only clears it.
		clearActive();
		if (p != null)
		{
			curActivePiece = p;
			board.highlight(p, IBoard.HighlightActive);
		}
	}
	
	public boolean isMultiplayer()
	{
		return player1.isHuman() && player2.isHuman();
	}

	public boolean canUndo()
	{
		return history.canUndo();
	}
	
	public boolean canRedo()
	{
		return history.canRedo();
	}
	
	public void say(String msg)
	{
		fanorona.say(msg);
	}
	
	public boolean getUseForcedCaptures()
	{
		return useForcedCaptures;
	}

	public boolean canStop()
	{
		return endTurnEnabled;
	}
	
	/**
	 * Stopping mid-chain is offered only when captures are not forced; apply and pass clear the
	 * flag again.
	 */
	public void enableEndTurn()
	{
		if (!useForcedCaptures)
		{
			endTurnEnabled = true;
		}
	}
	
	public void endTurn()
	{
		if (endTurnEnabled)
		{
			pass();
		}
	}
	
	@Override
	public void onAchievementAchieved(Context context, Achievements.Achievement achievement)
	{
		fanorona.displayAchievement(achievement);
	}

	public synchronized void pauseAIPlayer()
	{
		// Only sets the flag; turn hand-offs then skip starting an AI player's turn.
		aiPlayerPaused = true;
	}

	public synchronized void resumeAIPlayer()
	{
		aiPlayerPaused = false;
		IPlayer p = getPlayer(curPlayer);
		// After a win nobody is asked to move.
		if (!p.isHuman() && board.winner() == 0)
		{
			fanorona.onCurrentPlayer(curPlayer);
			statusDisplay.show(p.yourTurn());
			board.clearHighlights();
			if (isMultiplayer())
			{
				clearHistory();
			}
			p.takeTurn(curTurnId);
		}
	}

	public void loadTransientState(Bundle state)
	{
		// Without saved state the AI is not paused.
		if (state != null)
		{
			aiPlayerPaused = state.getBoolean(aiPlayerPausedKey);
		}
		else
		{
			aiPlayerPaused = false;
		}
	}

	public void saveTransientState(Bundle state)
	{
		state.putBoolean(aiPlayerPausedKey, aiPlayerPaused);
	}
	
	public final Achievements achievements;

	/**
	 * Snapshots with a cursor. Built from preferences it holds null placeholders that elementAt
	 * fills on first access; built without them every entry is added directly.
	 */
	private static class History
	{
		public History()
		{
		}
		
		public History(SharedPreferences _prefs)
		{
			prefs = _prefs;
			int numHistoryBundles = prefs.getInt(numHistoryBundlesKey, 0);

			if (numHistoryBundles > 0)
			{
				// Placeholders; the bundles are read lazily in elementAt().
				for (int i = 0; i < numHistoryBundles; ++i)
				{
					states.add(null);
				}
				// The position defaults to the last snapshot; a stored position out of range makes
				// moveTo throw.
				moveTo(prefs.getInt(historyPositionKey, numHistoryBundles - 1));
			}
		}
		
		public void add(Bundle state)
		{
			// Example: five entries at position 2 lose entries 4 and 3, the new one becomes entry
			// 3 and the position. At position -1 every entry is removed.
			for (int i = states.size() - 1; i > position; --i)
			{
				states.removeElementAt(i);
			}
			
			states.add(state);
			position = states.size() - 1;
		}
		
		public void moveTo(int newPosition)
		{
			if (newPosition >= 0 && newPosition < states.size())
			{
				position = newPosition;
			}
			else
			{
				throw new ArrayIndexOutOfBoundsException("History has " + states.size() + 
						" elements; can't move to #" + newPosition);
			}
		}
		
		public void clear()
		{
			states.clear();
			position = -1;
		}
		
		public Bundle elementAt(int i)
		{
			Bundle b = states.elementAt(i);

			if (b == null)
			{
				// Without preferences a null entry stays null.
				if (prefs == null)
				{
					b = null;
				}
				else
				{
					b = Utilities.readBundleFromPreferences(prefs, gameHistoryKey(i), true);
					// Cached so preferences are read once per entry.
					states.set(i, b);
				}
			}
			
			return b;
		}
		
		public void save(SharedPreferences.Editor editor, SharedPreferences saved)
		{
			// Null entries were never loaded, so their earlier copies in preferences under the
			// same key are left as they are. The count and position are always written.
			// The other saved entries go first, so that none of their keys outlives them in a
			// snapshot written now under the same key.
			for (String key : saved.getAll().keySet())
			{
				if (key.startsWith(historyKeyPrefix))
				{
					// The index is read between the prefix and the first '/'. Example: with 5
					// states, a key for index 7 is removed, as is one whose entry is loaded; keys
					// of unloaded entries stay.
					int i = Integer.parseInt(key.substring(historyKeyPrefix.length(), key.indexOf('/')));
					if (i >= states.size() || states.elementAt(i) != null)
					{
						editor.remove(key);
					}
				}
			}
			for (int i = 0; i < states.size(); ++i)
			{
				Bundle b = states.elementAt(i);
				if (b != null)
				{
					Utilities.writeBundleToPreferences(editor, gameHistoryKey(i), b);
				}
			}
			editor.putInt(numHistoryBundlesKey, states.size());
			editor.putInt(historyPositionKey, position);
		} 
		
		public Bundle curElement()
		{
			return elementAt(position);
		}
		
		public boolean isEmpty()
		{
			return states.isEmpty();
		}
		
		public int size()
		{
			return states.size();
		}
		
		public int position()
		{
			return position;
		}
		
		public boolean canUndo()
		{
			return position > 0;
		}
		
		public boolean canRedo()
		{
			return position < size() - 1;
		}
		
		private Vector<Bundle> states = new Vector<Bundle>(); 
		private int position = -1;
		private SharedPreferences prefs = null;
	}
	
	private IBoard board;
	private IPlayer player1;
	private IPlayer player2;
	private IStatusDisplay statusDisplay;
	private Context context;
	private Leaderboard leaderboard;
	private Handler handler = new Handler();
	/**
	 * Starts empty with no preferences; loadHistory replaces it.
	 */
	private History history = new History();
	
	int curTurnId;
	int curPlayer;
	private boolean useForcedCaptures = true;
	/**
	 * -1 means nobody has acted since the counters were last reset.
	 */
	private int lastPlayerActed = -1;
	private int numCapturesInMove = 0;
	private int numPiecesCapturedThisMove = 0;
	private fanorona fanorona;
	private IReadOnlyBoard.Position curActivePiece = null;
	private MediaPlayer player1_click = null;
	private MediaPlayer player2_click = null;
	private Vector<MediaPlayer> cheers = new Vector<MediaPlayer>();
	private boolean wonOnce = false;
	private Calendar timeGameStarted = Calendar.getInstance();
	private boolean endTurnEnabled = false;
	private boolean aiPlayerPaused = false;
}
