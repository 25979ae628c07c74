/*
 * Robolectric tests play through the main screen with Ui touches and board checks: the default
 * game and one-time announcement, an approach capture answered by Android, the
 * withdrawal-or-approach choice, and a capture chain that wins.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;

import org.altarix.android.fanorona.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	@Test
	public void startShowsStatusBoardButtonsAndAnnouncementOnce() throws Exception {
		Activity a = Launcher.launch();
		assertEquals("Your turn", Ui.status(a));
		BoardView board = Ui.board(a);
		assertEquals(22, board.numPieces(IBoard.Player1));
		assertEquals(22, board.numPieces(IBoard.Player2));
		// The centre point starts empty, while the corners belong to player 2 (top left) and
		// player 1 (bottom right).
		assertEquals(IBoard.Empty, board.get(4, 2));
		assertEquals(IBoard.Player2, board.get(0, 0));
		assertEquals(IBoard.Player1, board.get(8, 4));
		for (int id : new int[] { R.id.newGameButton, R.id.undoButton, R.id.redoButton, R.id.stopButton,
				R.id.settingsButton, R.id.helpButton }) {
			assertTrue(a.findViewById(id).isShown());
		}
		Game game = Ui.game(a);
		assertTrue(game.getPlayer(1).isHuman());
		assertEquals(AIPlayer.EASY_LEVEL, ((AIPlayer) game.getPlayer(2)).getLevel());
		assertEquals(1, game.getCurPlayer());
		assertTrue(game.getUseForcedCaptures());

		Dialog announcement = ShadowDialog.getLatestDialog();
		assertTrue(announcement.isShowing());
		announcement.findViewById(R.id.acknowledgeLastUpdateButton).performClick();
		assertFalse(announcement.isShowing());
		// The announcement is shown once, so a second launch adds no dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		Launcher.launch();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void humanCapturesByApproachAndTheAiAnswers() throws Exception {
		Activity a = Launcher.launch();
		BoardView board = Ui.board(a);
		Ui.touch(a, 4, 3);
		// Touching the centre-column piece offers the empty centre as its destination.
		assertTrue(board.isHighlighted(4, 2, IBoard.HighlightPossibleMove));
		Ui.touch(a, 4, 2);
		assertEquals(IBoard.Player1, board.get(4, 2));
		assertEquals(IBoard.Empty, board.get(4, 1));
		assertEquals(IBoard.Empty, board.get(4, 0));
		// Approaching (4,1) takes the whole line behind it, (4,1) and (4,0), leaving 20.
		assertEquals(20, board.numPieces(IBoard.Player2));
		assertEquals("Android's turn", Ui.status(a));
		Ui.waitFor(() -> Ui.status(a).equals("Your turn"));
		// Android's answer took at least one human piece.
		assertTrue(board.numPieces(IBoard.Player1) < 22);
	}

	@Test
	public void touchOnAMarkedPieceChoosesWithdrawalOverApproach() throws Exception {
		Activity a = Launcher.launch();
		Ui.setPosition(a,
				".........",
				".........",
				"...21.22.",
				".........",
				".........");
		BoardView board = Ui.board(a);
		Ui.touch(a, 4, 2);
		Ui.touch(a, 5, 2);
		// Moving from (4,2) to (5,2) can either withdraw from (3,2) or approach (6,2), so both
		// targets are marked.
		assertTrue(board.isHighlighted(3, 2, IBoard.HighlightPossibleCapture));
		assertTrue(board.isHighlighted(6, 2, IBoard.HighlightPossibleCapture));
		assertEquals("nothing moves before the choice", IBoard.Player1, board.get(4, 2));
		Ui.touch(a, 3, 2);
		assertEquals(IBoard.Player1, board.get(5, 2));
		assertEquals(IBoard.Empty, board.get(3, 2));
		assertTrue(board.isHighlighted(3, 2, IBoard.HighlightTombstone));
		// Choosing withdrawal leaves the approach line (6,2) and (7,2) in place.
		assertEquals(IBoard.Player2, board.get(6, 2));
		assertEquals(IBoard.Player2, board.get(7, 2));
		Ui.game(a).getPlayer(2).cancelTurn();
	}

	@Test
	public void aCaptureChainGoesOnWithTheSamePieceToTheWinnersMessage() throws Exception {
		Activity a = Launcher.launch();
		Ui.setPosition(a,
				"...2.....",
				".........",
				"..1.2....",
				".........",
				".........");
		BoardView board = Ui.board(a);
		Ui.touch(a, 2, 2);
		Ui.touch(a, 3, 2);
		assertEquals(IBoard.Empty, board.get(4, 2));
		// The status still reads "Your turn" because the capture chain goes on with the same
		// piece.
		assertEquals("Your turn", Ui.status(a));
		// From (3,2), stepping to (3,1) approaches the last opponent piece at (3,0).
		assertTrue(board.isHighlighted(3, 1, IBoard.HighlightPossibleCapture));
		Ui.touch(a, 3, 1);
		assertEquals(0, board.numPieces(IBoard.Player2));
		assertEquals("You won!", Ui.status(a));
	}
}
