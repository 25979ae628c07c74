/*
 * Chooses moves for a computer-controlled player by running a depth-limited search in AsyncTask
 * background tasks and applying the result to the Game. takeTurn starts either one task per
 * movable piece at the start of a turn or a single task that continues a capture chain. Each task
 * runs bestMove and reports back through onPostExecute: mergePartial keeps the best of the
 * per-piece results, and finishTakeTurn applies the move. When a move lets the same player go on,
 * finishTakeTurn calls takeTurn again with the next turn id, while placesThisTurn records the
 * chain's path. setGame must be called before any turn, and cancelTurn discards a running search.
 */
package org.altarix.android.fanoronafree;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.altarix.android.fanorona.R;

public class AIPlayer implements IPlayer {
    public static final int EASY_LEVEL = 1;
    public static final int MEDIUM_LEVEL = 2;
    public static final int HARD_LEVEL = 3;
    public static final int VERY_HARD_LEVEL = 4;
    private static final String _placesThisTurnKey = "aiPlayer.placesThisTurn";
    private static final String DIFFICULTY_LEVEL_KEY = "DIFFICULTY_LEVEL_KEY";
    
    /**
     * Each difficulty pairs a search depth in plies with a thinking deadline in milliseconds,
     * measured from the start of the turn. Each level up searches two plies deeper and gets one
     * more second.
     */
    public static final Difficulty EASY = new Difficulty(3, 1000, EASY_LEVEL);
    public static final Difficulty MEDIUM = new Difficulty(5, 2000, MEDIUM_LEVEL);
    public static final Difficulty HARD = new Difficulty(7, 3000, HARD_LEVEL);
    public static final Difficulty VERY_HARD = new Difficulty(9, 4000, VERY_HARD_LEVEL);

    public static class Difficulty {
        public final int maxDepth;
        public final int maxThinkingTime;
        public final int level;
        public Difficulty(final int _maxDepth, final int _maxThinkingTime, final int _level) {
            maxDepth = _maxDepth;
            maxThinkingTime = _maxThinkingTime;
            level = _level;
        }
    }
    
    /**
     * Unknown levels fall through the default label into the EASY case, so level 0 or level 7 both
     * yield EASY.
     */
    private Difficulty levelToDifficulty(final int level) {
        final Difficulty difficulty;
        switch (level) {
        default:
        case EASY_LEVEL: difficulty = EASY; break;
        case MEDIUM_LEVEL: difficulty = MEDIUM; break;
        case HARD_LEVEL: difficulty = HARD; break;
        case VERY_HARD_LEVEL: difficulty = VERY_HARD; break;
        }
        return difficulty;
    }
    
	private Game game;
	private Difficulty currentDifficulty = EASY;
    /**
     * Positions visited in the current chain, with the starting piece first, or null between
     * turns. takeTurn uses it to choose between starting a fresh search and continuing a chain.
     */
    private List<IReadOnlyBoard.Position> placesThisTurn = null;
	/**
	 * Tasks of the search in progress. An empty list is what tells finishTakeTurn that the search
	 * was cancelled.
	 */
	private List<BestMoveTask> bestMoveTasks = new Vector<BestMoveTask>();
	/**
	 * Number of per-piece tasks whose results mergePartial is still waiting for.
	 */
	private int numOutstanding = 0;
	/**
	 * Best per-piece result merged so far in the current turn.
	 */
	private ScoredMove topResult = null;
    private final int playerId;
	
	/**
	 * loadState runs before setDifficulty, so the level argument overrides any difficulty restored
	 * from the bundle.
	 */
	public AIPlayer(final Bundle state, final int _playerId, final int level) {
	    playerId = _playerId;
	    if (state != null) {
	      loadState(state);
	    }
	    setDifficulty(level);
	}
	
    /**
     * The player id suffix keeps the keys of two AI players apart when they share one Bundle.
     */
    private String placesThisTurnKey() {
        return _placesThisTurnKey + "." + Integer.toString(playerId);
    }
    
    /**
     * Public and static so other code can read a player's saved level without building the player.
     */
    public static String difficultyLevelKey(final int _playerId) {
        return DIFFICULTY_LEVEL_KEY + "." + _playerId;
    }
    
    private String difficultyLevelKey() {
        return difficultyLevelKey(playerId);
    }
    /*
     * IPlayer API
     */

    @Override
    public synchronized void loadState(Bundle state) {
      // Cancelling first stops a running search from acting on a board that the restored state
      // replaces.
      cancelTurn();
      placesThisTurn = IReadOnlyBoard.Position.loadList(state, placesThisTurnKey());
      // A bundle without this key restores EASY.
      final int difficultyLevel = state.getInt(difficultyLevelKey(), EASY.level);
      currentDifficulty = levelToDifficulty(difficultyLevel);
    }

    @Override
    public synchronized void saveState(Bundle state, final boolean isCurrentPlayer) {
        // The chain path is written only for the player whose turn is in progress, and only when a
        // chain is under way. The difficulty is written every time.
        if (isCurrentPlayer && placesThisTurn != null) {
            IReadOnlyBoard.Position.saveList(state, placesThisTurnKey(), placesThisTurn);
        }
        state.putInt(difficultyLevelKey(), currentDifficulty.level);
    }

    @Override
    public void newGame() {
      // Only the chain path resets here; the difficulty carries over into the new game.
      placesThisTurn = null;
    }

    /*
     * AIPlayer API
     */
    
    public void setDifficulty(final int level) {
        currentDifficulty = levelToDifficulty(level);
        Log.d("fanorona.AIPlayer.setDifficulty(" + level + ")", 
                "level: " + currentDifficulty.level + "; maxDepth: " + currentDifficulty.maxDepth + "; maxThinkingTime: " + currentDifficulty.maxThinkingTime);
    }

    public int getLevel() {
        return currentDifficulty.level;
    }
    
    /*
     * IPlayer API.
     */
	@Override
    public void setGame(Game _game) {
        game = _game;
	}

    /**
     * Score returned for a decided position, in place of the piece difference.
     */
    private static final int WinningScore = 46;
    
    /**
     * The checks run in order, so an opponent with no pieces counts as a win before mobility is
     * looked at, and a forPlayer who cannot move loses even if the opponent cannot move either.
     * Otherwise the result is the piece difference: 5 own pieces against 3 scores 2.
     */
    private static int score(final IReadOnlyBoard board, final int forPlayer) {
        /* Positive scores favour forPlayer. */
        final int other = Utilities.otherPlayer(forPlayer);
        final int numFor = board.numPieces(forPlayer);
        final int numAgainst = board.numPieces(other);
        if (numAgainst == 0) {
            return WinningScore;
        } else if (numFor == 0) {
            return -WinningScore;
        } else if (! Utilities.hasLegalMove(board, forPlayer)) {
            return -WinningScore;
        } else if (! Utilities.hasLegalMove(board, other)) {
            return WinningScore;
        } else {
            return numFor - numAgainst;
        }
    }
    
    private static class ScoredMove {
        public final IBoard.Move move;
        public final int score;
        public ScoredMove(final IBoard.Move _move, final int _score) {
            move = _move;
            score = _score;
        }
		@Override
		public String toString() {
			return "{ScoredMove: " + move + ", " + Integer.toString(score) + "}";
		}
    }
    
    /**
     * Negamax search that returns the best move and its score from forPlayer's view, or null when
     * depth is used up, on interruption, or when nothing could be scored. _movesSoFar is null at
     * turn start; otherwise it holds the chain path with at least two positions. _forcedFirstFrom
     * limits the first step to one piece, and timeToStop is a wall-clock deadline in milliseconds.
     */
    private static ScoredMove bestMove(final IReadOnlyBoard board, final int forPlayer, final int _depth, final int _permittedBoost,
            final List<IReadOnlyBoard.Position> _movesSoFar, final IReadOnlyBoard.Position _forcedFirstFrom, final long timeToStop) {
        final int depth;
        final int permittedBoost;
        // At depth zero the search may extend by one ply, spending one unit of boost, but only
        // while forPlayer has fewer than four pieces. For example, depth 0 with boost 2 and 3
        // pieces continues at depth 1 with boost 1.
        if (_depth == 0) {
            if (_permittedBoost <= 0) {
                return null;
            } else if (board.numPieces(forPlayer) >= 4) {
                return null;
            } else {
                depth = _depth + 1;
                permittedBoost = _permittedBoost - 1;
            }
        } else {
            depth = _depth;
            permittedBoost = _permittedBoost;
        }
        
        IBoard.Move curBestMove = null;
        int numWithThisScore = 0;
        int curBestScore = 0;
        final int originalScore = score(board, forPlayer);
        
        final Iterator<IBoard.Move> ii;
        // A fresh turn considers every legal move, or only the moves of _forcedFirstFrom. A chain
        // continues from its last position, and a chain whose last position differs from a given
        // _forcedFirstFrom yields no moves.
        if (_movesSoFar == null) {
            ii = Utilities.legalMoves(board, forPlayer, _forcedFirstFrom);
        } else if (_forcedFirstFrom == null || _movesSoFar.get(_movesSoFar.size()-1).equals(_forcedFirstFrom)) {
            ii = Utilities.legalMoves(board, forPlayer, _movesSoFar.get(_movesSoFar.size()-1));
        } else {
            ii = new Vector<IBoard.Move>().iterator();
        }
                
        while (ii.hasNext()) {
            // cancel(true) interrupts the task's thread, and this level then stops with null.
            if (Thread.interrupted()) {
                return null;
            }
            
            // The deadline applies only after one move has been scored, so a level that has any
            // candidate still returns a move.
            if (System.currentTimeMillis() > timeToStop && curBestMove != null) {
                break;
            }
            
            final IBoard.Move move = ii.next();
            
            // Within a chain, a step may not keep the direction of the previous step. For example,
            // after (1,1)->(1,2), the step (1,2)->(1,3) is skipped. A step also may not land on
            // any position already visited this turn.
            if (_movesSoFar != null) {
                final IReadOnlyBoard.Position prev = _movesSoFar.get(_movesSoFar.size()-2);
                if ((move.getTo().getH() - move.getFrom().getH()) == (move.getFrom().getH() - prev.getH())
                  && (move.getTo().getK() - move.getFrom().getK()) == (move.getFrom().getK() - prev.getK())) {
                    continue;
                }
                boolean skip = false;
                for (final IReadOnlyBoard.Position p : _movesSoFar) {
                    if (p.equals(move.getTo())) {
                        skip = true;
                        break;
                    }
                }
                if (skip) {
                    continue;
                }
            }
            
            final IReadOnlyBoard ifBoard = Utilities.ifBoard(board, move);
            final int ifScore;
            final int ifOrigScore = score(ifBoard, forPlayer);
            // An unchanged score means nothing was captured. A chain step that captures nothing is
            // skipped, while an opening move hands the turn to the opponent, and the opponent's
            // best score is negated.
            if (ifOrigScore == originalScore) {
                if (_movesSoFar != null) {
                    continue;
                } else {
                    final ScoredMove otherPlayersBest = 
                        bestMove(ifBoard,
                                Utilities.otherPlayer(forPlayer),
                                depth-1, permittedBoost, null, null, timeToStop);
                    if (Thread.interrupted()) {
                        return null;
                    }
                    ifScore = otherPlayersBest != null ? -otherPlayersBest.score : ifOrigScore;
                }
            } else {
                // A capture lets the same player keep moving, so the search continues for
                // forPlayer with the path extended. On the first step, the path starts with the
                // origin of the moved piece.
                final List<IReadOnlyBoard.Position> nextMovesSoFar = 
                    new Vector<IReadOnlyBoard.Position>();
                if (_movesSoFar == null) {
                    nextMovesSoFar.add(move.getFrom());
                } else {
                    nextMovesSoFar.addAll(_movesSoFar);
                }
                nextMovesSoFar.add(move.getTo());
                final ScoredMove futureBestMove = bestMove(ifBoard, forPlayer, depth-1, permittedBoost, nextMovesSoFar, null, timeToStop);
                if (Thread.interrupted()) {
                    return null;
                }
                // Without a deeper result, the static score after the move is used.
                ifScore = futureBestMove != null ? futureBestMove.score : ifOrigScore;
            } 
            boolean better = false;
            // Ties are broken at random: a tying move replaces the current pick when
            // nextInt(numWithThisScore) returns 0. So a second move matching a fresh best wins
            // with chance 1 in 2, and a third with chance 1 in 3.
            if (curBestMove == null) {
                better = true;
            } else if (ifScore > curBestScore) {
                better = true;
            } else if (ifScore == curBestScore) {
                ++numWithThisScore;
                if (Utilities.rand.nextInt(numWithThisScore) == 0) {
                    better = true;
                }
            }
                
            if (better) {
                curBestMove = move;
                if (curBestScore != ifScore) {
                    curBestScore = ifScore;
                    numWithThisScore = 1;
                }
            }
        }
        
        // No usable move means the turn passes. The result then carries a null move with the
        // opponent's best score negated, or is null if the opponent search gives nothing.
        if (curBestMove == null) {
            // No other moves.  Assume other player will get their points.
            final ScoredMove otherBestMove = 
                bestMove(board, Utilities.otherPlayer(forPlayer), depth-1, permittedBoost, null, null, timeToStop);
            if (Thread.interrupted()) {
                return null;
            }
            return otherBestMove != null ? new ScoredMove(null, -otherBestMove.score) : null;
        } else {
            return new ScoredMove(curBestMove, curBestScore);
        }
    }

    /**
     * Each task sleeps out the rest of this many milliseconds, counted from the turn start, before
     * it delivers its result.
     */
    private static final int minTurnTime = 2 * 1000;
    
    /**
     * Bundles the arguments for one background search. player and turnId travel through to the
     * result so that onPostExecute calls back the right player for the right turn.
     */
    private class BestMoveParams {
        public final IReadOnlyBoard board;
        public final int forPlayer;
        public final int depth;
        public final int permittedBoost;
        public final List<IReadOnlyBoard.Position> movesSoFar;
        public final IReadOnlyBoard.Position startFrom;
        public final long timeBefore;
        public final long timeToStop;
        public final AIPlayer player;
        public final int turnId;
        public BestMoveParams(final int _turnId, final IReadOnlyBoard _board, 
                final int _forPlayer,
                final int _depth, final int _permittedBoost,
                final List<IReadOnlyBoard.Position> _movesSoFar, 
                final IReadOnlyBoard.Position _startFrom, final long _timeBefore, final long _timeToStop,
                final AIPlayer _player) {
            turnId = _turnId;
            board = _board;
            forPlayer = _forPlayer;
            depth = _depth;
            permittedBoost = _permittedBoost;
            movesSoFar = _movesSoFar;
            startFrom = _startFrom;
            timeBefore = _timeBefore;
            timeToStop = _timeToStop;
            player = _player;
        }
    }
    
    private class BestMoveResult {
        public final ScoredMove scoredMove;
        public final AIPlayer player;
        public final boolean isPartialResult;
        public final int turnId;
        public BestMoveResult(final int _turnId, final ScoredMove _scoredMove, final AIPlayer _player, final boolean _isPartialResult) {
            turnId = _turnId;
            scoredMove = _scoredMove;
            player = _player;
            isPartialResult = _isPartialResult;
        }
    }
    
    /**
     * doInBackground runs off the UI thread and onPostExecute runs on it. A cancelled task does
     * not get onPostExecute.
     */
    private class BestMoveTask extends AsyncTask<BestMoveParams, Integer, BestMoveResult> {

        protected BestMoveResult doInBackground(BestMoveParams... _params) {
            final BestMoveParams params = _params[0];
			final ScoredMove scoredMove = bestMove(params.board, params.forPlayer,
                    params.depth, params.permittedBoost, params.movesSoFar, 
                    params.startFrom, params.timeToStop);
            final long after = System.currentTimeMillis();
            // A search that finished 500 ms after turn start sleeps another 1500 ms. An
            // interrupted sleep just delivers early.
            final long remaining = minTurnTime - (after - params.timeBefore);
            if (remaining > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {
                    // OK.
                }
            }
            // A result is partial when its task was limited to one starting piece.
            return new BestMoveResult(params.turnId, scoredMove, params.player, params.startFrom != null);
        }
		
		protected void onPostExecute(BestMoveResult result) {
		    if (result.isPartialResult) {
		        result.player.mergePartial(result.scoredMove, result.turnId);
		    } else {
		        result.player.finishTakeTurn(result.scoredMove, result.turnId);
		    }
		}
		
    }

	/**
	 * Keeps the highest-scoring result; on equal scores, the earlier arrival stays. When the last
	 * outstanding task reports, the merged result is reset and handed to finishTakeTurn.
	 */
	private synchronized void mergePartial(final ScoredMove scoredMove, final int turnId) {
	    if (topResult == null || topResult.score < scoredMove.score) {
	        topResult = scoredMove;
	    }
	    --numOutstanding;
	    Log.d("fanorona.AIPlayer.mergePartial", "scoredMove==" + scoredMove + "; numOutstanding==" + numOutstanding);
	    if (numOutstanding <= 0) {
	        Log.d("fanorona.AIPlayer.mergePartial", "topResult==" + topResult);
	        numOutstanding = 0;
	        final ScoredMove res = topResult;
	        topResult = null;
	        finishTakeTurn(res, turnId);
	    } 
	}

    /*
     * IPlayer API.
     */
	
	@Override
    public synchronized void cancelTurn() {
        // cancel(true) interrupts the running searches. The cleared list makes finishTakeTurn drop
        // any result that is still delivered.
        for (final BestMoveTask task : bestMoveTasks) {
            task.cancel(true);
        }
        bestMoveTasks.clear();
        // Partial results merged so far belong to the cancelled turn.
        numOutstanding = 0;
        topResult = null;
	}
    
    @Override
    public synchronized void takeTurn(final int turnId) {
      // While a search is already in progress, a repeated call, such as one from resumeTurn, does
      // nothing.
      if (bestMoveTasks.size() <= 0) {
            Log.d("fanorona.AIPlayer._takeTurn", "turnId==" + turnId + ",game.getUseForcedCaptures()==" + game.getUseForcedCaptures());
          final long before = System.currentTimeMillis();
          if (placesThisTurn == null) {
              // Moves are reduced to their distinct starting positions, using toInteger so that
              // equal positions collapse in the set. Each position gets its own task restricted to
              // that piece, and all tasks share one deadline and a boost of 2.
              final Set<Integer> startFroms = new HashSet<Integer>();
              final Iterator<IBoard.Move> ii = 
                Utilities.legalMoves(game.getBoard(), playerId, /* _forcedFirstFrom */ null);
              while (ii.hasNext()) {
                  final IBoard.Move move = ii.next();
                  startFroms.add(move.getFrom().toInteger());
              }
              for (final Integer startFromI : startFroms) {
                IReadOnlyBoard.Position startFrom = IReadOnlyBoard.Position.fromInteger(startFromI);
                Log.d("fanorona.AIPlayer.takeTurn()", "startFrom==" + startFrom);
                BestMoveParams params = 
                    new BestMoveParams(turnId, game.getBoard(), playerId, currentDifficulty.maxDepth, 2, 
                            placesThisTurn, startFrom,
                            before, before + currentDifficulty.maxThinkingTime, 
                            this);
                BestMoveTask bestMoveTask = new BestMoveTask();
                bestMoveTasks.add(bestMoveTask);
                bestMoveTask.execute(params);
              }
              // The count is set after the tasks are launched. mergePartial is synchronized on
              // this object, so it cannot read the count until takeTurn returns.
              numOutstanding = startFroms.size();
          } else {
              // Mid-chain, a single unrestricted task continues from the last visited position,
              // and its result goes straight to finishTakeTurn.
              BestMoveParams params = 
                  new BestMoveParams(turnId, game.getBoard(), playerId, currentDifficulty.maxDepth, 2, placesThisTurn, null, 
                          before, before + currentDifficulty.maxThinkingTime, 
                      this);
              BestMoveTask bestMoveTask = new BestMoveTask();
              bestMoveTasks.add(bestMoveTask);
              bestMoveTask.execute(params);
              numOutstanding = 0;
          }
      }
    }

    private synchronized void finishTakeTurn(final ScoredMove scoredMove, final int turnId) {
        // An empty task list means cancelTurn ran after the search started, so the result is
        // dropped. A null result (no evaluation) passes, like a null move.
        if (bestMoveTasks.size() == 0) {
            Log.d("fanorona.AIPlayer._takeTurn", "BestMoveTask cancelled");
        } else {
            bestMoveTasks.clear();
            Log.d("fanorona.AIPlayer._takeTurn", "got scoredMove: is " + (scoredMove == null ? "null" : scoredMove.toString()));
            // The active marker follows the chosen piece, or is cleared when there is no move.
            if (scoredMove == null || scoredMove.move == null) {
                game.clearActive();
            } else {
                game.setActive(scoredMove.move.getFrom());
            }
            if (scoredMove == null || scoredMove.move == null) {
            	Log.d("fanorona.AIPlayer._takeTurn", "scoredMove.move==null");
            } else {
            	Log.d("fanorona.AIPlayer._takeTurn", "scoredMove.move==" + scoredMove.move);
            }
            if (scoredMove != null && scoredMove.move != null) {
                Log.d("fanorona.AIPlayer._takeTurn", "calculated move: " + scoredMove);
                // The first step of a turn starts the path with the origin of the moved piece.
                if (placesThisTurn == null) {
                  placesThisTurn = new Vector<IReadOnlyBoard.Position>();
                  placesThisTurn.add(scoredMove.move.getFrom());
                } else {
                    // Mid-chain, a continuation predicted to end below the current score is
                    // declined by passing. If forced captures are on, it is played anyway.
                    final int curScore = score(game.getBoard(), playerId);
                    if (scoredMove.score < curScore) {
                        Log.d("fanorona.AIPlayer._takeTurn", "best move score is worse than current score of " + curScore);
                        if (!game.getUseForcedCaptures()) {
                            placesThisTurn = null;
                            game.pass();
                            return;
                        }
                    }
                }
                placesThisTurn.add(scoredMove.move.getTo());
                try {
                    // A null from apply means the turn is over. Otherwise the same player
                    // continues: takeTurn starts a search for the next step with turnId + 1, which
                    // works because the task list was just cleared.
                    if (game.apply(playerId, scoredMove.move, placesThisTurn, turnId) == null) {
                      game.clearActive();
                      Log.d("fanorona.AIPlayer._takeTurn", "no more turns");
                      placesThisTurn = null;
                    } else {
                        Log.d("fanorona.AIPlayer._takeTurn", "ready for another turn");
                        takeTurn(turnId + 1);
                    }
                } catch (IBoard.InvalidMove ignore) {
                  // Can't happen.  Out of band.
                  Log.d("fanorona.AIPlayer._takeTurn", "Can't happen: " + ignore);
                }
                game.checkpoint();
            } else {
              Log.d("fanorona.AIPlayer._takeTurn", "null move");
              // With no move, the chain path is reset and the turn is passed.
              placesThisTurn = null;
              game.pass();
            }
        }
    }

    @Override
    public void resumeTurn(final int turnId) {
        Log.d("fanorona.AIPlayer.resumeTurn", "turnId==" + turnId);
        // With placesThisTurn restored by loadState, re-running takeTurn picks up an interrupted
        // chain from its last position.
        takeTurn(turnId);
    }

    @Override
    public void won(int score, final boolean wonAlready) {
    }

    @Override
    public String name() {
        return "Android";
    }

	@Override
	public String youWon() {
        // Needs setGame first, since the text comes from the game's context.
        return game.getContext().getResources().getString(R.string.androidWon);
	}

	@Override
	public String yourTurn() {
        return game.getContext().getResources().getString(R.string.androidsTurn);
	}

	@Override
	public boolean isHuman() {
		return false;
	}

    @Override
    public int getKind() {
        return KIND_LOCAL_AI;
    }  
}
