/*
 * Checks that a game comes back after the main activity has been paused, stopped and destroyed and
 * a new one launched, so only what the app persisted can carry it over. Each test plays through
 * the real screen with the Ui helpers and records the status text and a string of every board
 * point. It then calls restart and compares the new activity against that record. The cases are a
 * two-player game's names and turn, an AI game's level and undo history, a finished game, and
 * stale history keys left in the default shared preferences before launch.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.altarix.android.fanorona.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Leaving the main screen and starting the app again brings back the same game.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
	/**
	 * Clicks New game, picks the opponent entry by its index in the alert list, and runs the main
	 * looper so the follow-up dialog is showing before it is returned. In these tests index 1
	 * leads to the name dialog and index 0 to the AI settings dialog.
	 */
	private static Dialog newGameDialog(Activity a, int opponent) {
		a.findViewById(R.id.newGameButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opponent);
		Ui.idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Leaves the screen for good, and starts the app again with nothing but what it saved. */
	private static Activity restart(ActivityController<? extends Activity> main) throws Exception {
		// The whole teardown runs before the new launch, so whatever the activity writes in its
		// pause, stop or destroy callbacks is in place when the fresh activity starts.
		main.pause().stop().destroy();
		return Launcher.launch();
	}

	/**
	 * Concatenates the value of every point in integer position order, 0 through
	 * NumCols*NumRows-1, so two boards give equal strings only if every point matches.
	 */
	private static String pieces(BoardView board) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < IBoard.NumCols * IBoard.NumRows; ++i) {
			sb.append(board.get(IReadOnlyBoard.Position.fromInteger(i)));
		}
		return sb.toString();
	}

	@Test
	public void twoPlayerGameComesBackWithItsNamesBoardAndTurn() throws Exception {
		ActivityController<? extends Activity> main = Launcher.controller();
		Activity a = main.get();
		Dialog names = newGameDialog(a, 1);
		((EditText) names.findViewById(R.id.editName1)).setText("Ann");
		((EditText) names.findViewById(R.id.editName2)).setText("Bob");
		names.findViewById(R.id.humanNameOKButton).performClick();
		// The move from (4,3) to (4,2) passes the turn to the second named player, which is
		// checked before the board is recorded.
		Ui.touch(a, 4, 3);
		Ui.touch(a, 4, 2);
		assertEquals("Bob's turn", Ui.status(a));
		String board = pieces(Ui.board(a));

		a = restart(main);
		assertEquals("Bob's turn", Ui.status(a));
		assertEquals(board, pieces(Ui.board(a)));
		// Player 1's own turn text is checked as well, so both names must come back, not only the
		// one shown in the status line.
		assertEquals("Ann's turn", Ui.game(a).getPlayer(1).yourTurn());
		// Touching (3,1) must get the usual response, a possible-move mark on (4,0), which shows
		// the resumed game accepts input from the side to move.
		Ui.touch(a, 3, 1);
		assertTrue("Bob plays on", Ui.board(a).isHighlighted(4, 0, IBoard.HighlightPossibleMove));
	}

	@Test
	public void aiGameComesBackWithItsLevelAndUndoHistory() throws Exception {
		ActivityController<? extends Activity> main = Launcher.controller();
		Activity a = main.get();
		Dialog config = newGameDialog(a, 0);
		((Spinner) config.findViewById(R.id.skillLevelSpinner)).setSelection(1);
		config.findViewById(R.id.startButton).performClick();
		Ui.touch(a, 4, 3);
		Ui.touch(a, 4, 2);
		// The lambda needs an effectively final variable. waitFor keeps running the main looper
		// until the AI's reply has landed and the turn is the human's again.
		Activity first = a;
		Ui.waitFor(() -> Ui.status(first).equals("Your turn"));
		String board = pieces(Ui.board(a));

		a = restart(main);
		Game game = Ui.game(a);
		// Spinner index 1, chosen before the game started, must come back as MEDIUM_LEVEL on
		// player 2, the AI.
		assertEquals(AIPlayer.MEDIUM_LEVEL, ((AIPlayer) game.getPlayer(2)).getLevel());
		assertEquals("Your turn", Ui.status(a));
		assertEquals(board, pieces(Ui.board(a)));
		// Undo stays enabled only if the history was saved. After undoing, both sides are back to
		// 22 pieces, a board on which neither side has lost a piece.
		assertTrue(a.findViewById(R.id.undoButton).isEnabled());
		a.findViewById(R.id.undoButton).performClick();
		assertEquals(22, Ui.board(a).numPieces(IBoard.Player2));
		assertEquals(22, Ui.board(a).numPieces(IBoard.Player1));
	}

	@Test
	public void aWonGameStaysWonAndNobodyIsAskedToMove() throws Exception {
		ActivityController<? extends Activity> main = Launcher.controller();
		Activity a = main.get();
		// Player 1 has a single piece on (8,0) and player 2 a single piece on (5,0). Stepping to
		// (7,0) lets the AI move to (6,0) and capture it by approach, which ends the game.
		Ui.setPosition(a,
				".....2..1",
				".........",
				".........",
				".........",
				".........");
		Ui.touch(a, 8, 0);
		Ui.touch(a, 7, 0);
		Activity first = a;
		Ui.waitFor(() -> Ui.status(first).equals("Android won!"));

		a = restart(main);
		assertEquals("Android won!", Ui.status(a));
		Game game = Ui.game(a);
		// The AI's private bestMoveTasks list is read by reflection. It must be empty, so resuming
		// a won game leaves no pending move search.
		java.lang.reflect.Field tasks = AIPlayer.class.getDeclaredField("bestMoveTasks");
		tasks.setAccessible(true);
		assertTrue(((List<?>) tasks.get(game.getPlayer(2))).isEmpty());
		assertFalse(Ui.board(a).isHighlighted(6, 0, IBoard.HighlightPossibleMove));
	}

	@Test
	public void keysOfAnEarlierLongerHistoryDoNotMixIntoTheResumedGame() throws Exception {
		// Left by an earlier game: Android in the middle of a capture chain at the third snapshot.
		Bundle chain = new Bundle();
		// Before launch, a history group is written under game.history.2 holding a capture chain
		// for the AI. The new game has fewer history snapshots when it is saved, so the resumed
		// game must ignore this leftover group.
		IReadOnlyBoard.Position.saveList(chain, "aiPlayer.placesThisTurn.2",
				Arrays.asList(new IReadOnlyBoard.Position(4, 3), new IReadOnlyBoard.Position(4, 2)));
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).edit();
		Utilities.writeBundleToPreferences(editor, "game.history.2", chain);
		editor.commit();

		ActivityController<? extends Activity> main = Launcher.controller();
		Activity a = main.get();
		Ui.touch(a, 4, 3);
		Ui.touch(a, 4, 2);
		Activity resumed = restart(main);
		// The AI must start an ordinary turn and reply. Fewer than 22 player 1 pieces afterwards
		// shows its reply captured.
		assertEquals("Android's turn", Ui.status(resumed));
		Ui.waitFor(() -> Ui.status(resumed).equals("Your turn"));
		assertTrue(Ui.board(resumed).numPieces(IBoard.Player1) < 22);
	}
}
