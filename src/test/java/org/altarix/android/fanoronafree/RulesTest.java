/*
 * Exercises the game rules on BoardView and Game, plus the round trip of board state through
 * shared preferences. Boards are mostly built detached from any activity with Ui.put, which reads
 * row strings top row first, one character per column. Game.apply needs a live game, so that test
 * launches the app and sets the position on its board. The tests cover which moves are legal or
 * refused, how a capture clears its line and narrows the places a chain may continue to, how the
 * winner is decided, and which pieces and highlights survive being saved and loaded.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under play: legal moves, captures, follow-up places, the winner and the board's
 * saved state.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private static IReadOnlyBoard.Position at(int h, int k) {
		return new IReadOnlyBoard.Position(h, k);
	}

	/**
	 * Builds a BoardView with the application context and no attributes, then overwrites every
	 * point from the rows.
	 */
	private static BoardView board(String... rows) {
		return Ui.put(new BoardView(RuntimeEnvironment.getApplication(), null), rows);
	}

	@Test
	public void capturesArePreferredAndAMoveThatIsNotOneIsRefused() throws Exception {
		BoardView board = new BoardView(RuntimeEnvironment.getApplication(), null);
		// From the opening position every legal move for player 1 is a capture ending on the
		// centre point (4,2), and each move's target holds a player 2 piece.
		Iterator<IBoard.Move> moves = Utilities.legalMoves(board, IBoard.Player1, null);
		int n = 0;
		while (moves.hasNext()) {
			IBoard.Move m = moves.next();
			assertTrue(m.getTo().equals(at(4, 2)));
			assertEquals(IBoard.Player2, board.get(m.getTarget()));
			++n;
		}
		assertEquals("(3,3), (4,3), (5,3) and (5,2) by approach, (5,2) by withdrawal too", 5, n);

		BoardView quiet = board(
				"2........",
				".........",
				".........",
				".........",
				"........1");
		// Player 1 is alone at (8,4) and player 2 is far off at (0,0), so no capture exists and a
		// plain step is valid.
		assertTrue(quiet.isValid(IBoard.Player1, new IBoard.Move(at(8, 4), at(7, 4), false)));
		// A player 2 piece on (8,2) makes the step from (8,4) to (8,3) an approach capture.
		// Captures are compulsory, so the plain move to (7,4) now throws InvalidMove.
		quiet.set(8, 2, IBoard.Player2);
		try {
			quiet.movePiece(IBoard.Player1, new IBoard.Move(at(8, 4), at(7, 4), false));
			fail("a capture is possible, so a plain move is refused");
		} catch (IBoard.InvalidMove expected) {
		}
		// The third Move argument picks withdrawal when true. Withdrawing from (8,4) to (8,3)
		// takes nothing, because (8,5) lies off the board, so only the approach form, which takes
		// (8,2), is valid.
		assertFalse(quiet.isValid(IBoard.Player1, new IBoard.Move(at(8, 4), at(8, 3), true)));
		quiet.movePiece(IBoard.Player1, new IBoard.Move(at(8, 4), at(8, 3), false));
		assertEquals(IBoard.Player1, quiet.get(8, 3));
	}

	@Test
	public void applyRemovesTheLineAndOffersOnlyNewDirectionsAndPlaces() throws Exception {
		Activity a = Launcher.launch();
		// The player 1 piece on (2,2) starts a chain. Player 2 pieces on (1,2), (3,0), (5,1) and
		// (5,2) are the possible targets, and (4,0) sits beside a line but never on one.
		Ui.setPosition(a,
				"...22....",
				".....2...",
				".21..2...",
				".........",
				".........");
		Game game = Ui.game(a);
		BoardView board = Ui.board(a);
		// places lists every point the moving piece has stood on this turn, starting point first.
		// apply uses it to rule out points already visited, so the new destination is appended
		// before each call.
		List<IReadOnlyBoard.Position> places = new Vector<IReadOnlyBoard.Position>();
		places.add(at(2, 2));
		places.add(at(3, 2));
		// apply takes the player, the move, the visited places and the current turn id. It removes
		// the captured line and returns the destinations from which the piece may capture next.
		List<IReadOnlyBoard.Position> next = game.apply(1,
				new IBoard.Move(at(2, 2), at(3, 2), true), places, game.curTurnId);
		assertEquals("withdrawal takes the piece behind", IBoard.Empty, board.get(1, 2));
		// (3,1) approaches (3,0); (4,2) would approach (5,2), but in the direction just moved.
		assertEquals(1, next.size());
		assertTrue(next.get(0).equals(at(3, 1)));

		places.add(at(3, 1));
		next = game.apply(1, new IBoard.Move(at(3, 2), at(3, 1), false), places, game.curTurnId);
		assertEquals("approach takes the piece ahead", IBoard.Empty, board.get(3, 0));
		// (4,0) is next to the captured (3,0) but not on the line of the move, so it stays.
		assertEquals(IBoard.Player2, board.get(4, 0));
		// (4,1) approaches (5,1); (2,2) would withdraw from (4,0), but was visited.
		assertEquals(1, next.size());
		assertTrue(next.get(0).equals(at(4, 1)));
	}

	@Test
	public void winnerIsTheSideLeftWithPiecesAndMoves() {
		// The full opening board has no winner, reported as 0.
		assertEquals(0, new BoardView(RuntimeEnvironment.getApplication(), null).winner());
		// With no player 2 pieces left, player 1 wins.
		assertEquals(IBoard.Player1, board(
				".........", ".........", "....1....", ".........", ".........").winner());
		// A side can lose while it still has pieces. Player 1's piece on (0,0) has every neighbour
		// taken, including the diagonal (1,1), so it has no move.
		assertEquals("player 1 cannot move", IBoard.Player2, board(
				"12.......", "22.......", ".........", ".........", "........2").winner());
		assertEquals("player 2 cannot move", IBoard.Player1, board(
				"21.......", "11.......", ".........", ".........", "........1").winner());
	}

	@Test
	public void boardStateComesBackThroughTheSavedPreferences() {
		BoardView board = board(
				"2........", ".........", "....1....", ".........", "........1");
		// Setting (3,3) empty with the extra flag true leaves a tombstone highlight there, and the
		// restore below must bring it back.
		board.set(3, 3, IBoard.Empty, true);
		board.highlight(0, 1, IBoard.HighlightAlreadyBeenThere);
		board.highlight(4, 2, IBoard.HighlightActive);
		Bundle state = new Bundle();
		board.saveState(state);
		// A key with spaces, an apostrophe, a colon and a slash must be read back under exactly
		// the same name.
		state.putInt("player's score: 1/2", 7);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor editor = prefs.edit();
		Utilities.writeBundleToPreferences(editor, "test", state);
		editor.commit();

		BoardView copy = new BoardView(RuntimeEnvironment.getApplication(), null);
		Bundle restored = Utilities.readBundleFromPreferences(prefs, "test", true);
		assertEquals("a key that URL encoding changes", 7, restored.getInt("player's score: 1/2", -1));
		assertTrue(copy.loadState(restored));
		for (int h = 0; h < IBoard.NumCols; ++h) {
			for (int k = 0; k < IBoard.NumRows; ++k) {
				assertEquals(board.get(h, k), copy.get(h, k));
			}
		}
		// The piece count is restored along with the grid: player 1 has two pieces, on (4,2) and
		// (8,4).
		assertEquals(2, copy.numPieces(IBoard.Player1));
		assertTrue(copy.isHighlighted(3, 3, IBoard.HighlightTombstone));
		assertTrue(copy.isHighlighted(4, 2, IBoard.HighlightActive));
		// clearHighlights drops passing marks such as the active piece but keeps the last move's
		// marks. clearMoveHighlights then removes those, tombstones included.
		copy.clearHighlights();
		assertFalse(copy.isHighlighted(4, 2, IBoard.HighlightActive));
		assertTrue("the last move's marks stay", copy.isHighlighted(0, 1, IBoard.HighlightAlreadyBeenThere));
		copy.clearMoveHighlights();
		assertFalse(copy.isHighlighted(0, 1, IBoard.HighlightAlreadyBeenThere));
		assertFalse(copy.isHighlighted(3, 3, IBoard.HighlightTombstone));
		// A bundle with no saved board makes loadState return false.
		assertFalse(copy.loadState(new Bundle()));
	}
}
