/*
 * Robolectric tests drive the main screen through its button bar and options menu, then check the
 * Game, the board and the status text. chooseOpponent walks the new-game prompt to its follow-up
 * dialog. Tests that end with Android to move cancel its turn, so its search does not outlive the
 * test.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.altarix.android.fanorona.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The button bar and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/**
	 * Checks that the latest alert is the opponent prompt and clicks item which (0 for Android, 1
	 * for two humans). It then idles the looper so the follow-up dialog is shown and can be
	 * returned.
	 */
	private static Dialog chooseOpponent(Activity a, int which) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.aiOrHumanPrompt), shadowOf(prompt).getTitle().toString());
		shadowOf(prompt).clickOnItem(which);
		Ui.idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newGameAgainstTheAiTakesTheChosenOptions() throws Exception {
		Activity a = Launcher.launch();
		a.findViewById(R.id.newGameButton).performClick();
		Dialog config = chooseOpponent(a, 0);
		config.findViewById(R.id.goFirstNoRadioButton).performClick();
		config.findViewById(R.id.forcedMovesNoRadioButton).performClick();
		((Spinner) config.findViewById(R.id.skillLevelSpinner)).setSelection(2);
		config.findViewById(R.id.startButton).performClick();
		Game game = Ui.game(a);
		assertEquals(AIPlayer.HARD_LEVEL, ((AIPlayer) game.getPlayer(2)).getLevel());
		// Choosing not to go first makes Android, player 2, start.
		assertEquals(2, game.getCurPlayer());
		assertFalse(game.getUseForcedCaptures());
		assertEquals("Android's turn", Ui.status(a));
		assertFalse(config.isShowing());
		game.getPlayer(2).cancelTurn();
	}

	@Test
	public void twoPlayerGameUsesTheNamesOrTheDefaultOnes() throws Exception {
		Activity a = Launcher.launch();
		shadowOf(a).clickMenuItem(R.id.newGameMenuItem);
		Dialog names = chooseOpponent(a, 1);
		EditText name1 = (EditText) names.findViewById(R.id.editName1);
		EditText name2 = (EditText) names.findViewById(R.id.editName2);
		assertEquals("Red", name1.getText().toString());
		assertEquals("Blue", name2.getText().toString());
		name1.setText("Ann");
		// An empty name trims to length 0, so player 2 falls back to the default name "Blue".
		name2.setText("");
		names.findViewById(R.id.humanNameOKButton).performClick();
		assertEquals("Ann's turn", Ui.status(a));
		Ui.touch(a, 4, 3);
		Ui.touch(a, 4, 2);
		assertEquals("Blue's turn", Ui.status(a));
		assertTrue(Ui.game(a).isMultiplayer());
	}

	@Test
	public void undoAgainstTheAiLandsOnTheHumansTurnAndRedoComesBack() throws Exception {
		Activity a = Launcher.launch();
		BoardView board = Ui.board(a);
		// A fresh game has nothing to undo.
		assertFalse(a.findViewById(R.id.undoButton).isEnabled());
		Ui.touch(a, 4, 3);
		Ui.touch(a, 4, 2);
		Ui.waitFor(() -> Ui.status(a).equals("Your turn"));
		int afterAi = board.numPieces(IBoard.Player1);
		assertTrue(a.findViewById(R.id.undoButton).isEnabled());
		assertFalse(a.findViewById(R.id.redoButton).isEnabled());

		a.findViewById(R.id.undoButton).performClick();
		Ui.idle();
		assertEquals("Your turn", Ui.status(a));
		// Undo goes back past both Android's reply and the human's move, to the 22 against 22
		// start.
		assertEquals(22, board.numPieces(IBoard.Player1));
		assertEquals(22, board.numPieces(IBoard.Player2));
		assertTrue(a.findViewById(R.id.redoButton).isEnabled());

		shadowOf(a).clickMenuItem(R.id.redoMenuItem);
		Ui.idle();
		assertEquals(afterAi, board.numPieces(IBoard.Player1));
		// The redone approach capture along column 4 leaves Android 20 pieces.
		assertEquals(20, board.numPieces(IBoard.Player2));
		assertEquals("Your turn", Ui.status(a));
	}

	@Test
	public void undoWhileTheAiThinksLeavesNoneOfItsSearchToTheNextTurn() throws Exception {
		Activity a = Launcher.launch();
		BoardView board = Ui.board(a);
		// Either of Android's pieces takes the last piece of the human's once it stands on (4,2).
		Ui.setPosition(a, ".........", ".........", "..2...2..", "....1....", ".........");
		Ui.touch(a, 4, 3);
		Ui.touch(a, 4, 2);
		// Both searches end; only one of their results is merged before Undo.
		Thread.sleep(4000);
		shadowOf(Looper.getMainLooper()).runOneTask();
		a.findViewById(R.id.undoButton).performClick();
		Ui.idle();
		// Undo restored the human piece to its square before the move.
		assertEquals(IBoard.Player1, board.get(4, 3));
		Ui.touch(a, 4, 3);
		Ui.touch(a, 5, 3);
		Ui.waitFor(() -> board.numPieces(IBoard.Player1) == 0);
		// (3,2) staying empty shows that Android did not replay an answer to the undone move.
		assertEquals(IBoard.Empty, board.get(3, 2));
	}

	/**
	 * Player 1 at (2,2) approaches (4,2) from (3,2), then can approach (3,0) from (3,1); the piece
	 * at (8,0) keeps the game going.
	 */
	private static final String[] chain = {
			"...2....2",
			".........",
			"..1.2....",
			".........",
			"........." };

	@Test
	public void stopEndsACaptureChainOnlyWithoutForcedCaptures() throws Exception {
		Activity a = Launcher.launch();
		Game game = Ui.game(a);
		Ui.setPosition(a, chain);
		Ui.touch(a, 2, 2);
		Ui.touch(a, 3, 2);
		assertFalse(a.findViewById(R.id.stopButton).isEnabled());
		shadowOf(a).clickMenuItem(R.id.stopMenuItem);
		// Under forced captures the chain cannot be stopped, so player 1 keeps the move.
		assertEquals("forced captures: the chain goes on", 1, game.getCurPlayer());

		for (boolean stop : new boolean[] { false, true }) {
			// Each pass starts again with forced captures off.
			game.newGame(new HumanPlayer(null, null, 1), new AIPlayer(null, 2, AIPlayer.EASY_LEVEL), 1, false);
			Ui.setPosition(a, chain);
			Ui.touch(a, 2, 2);
			Ui.touch(a, 3, 2);
			assertTrue(a.findViewById(R.id.stopButton).isEnabled());
			if (stop) {
				a.findViewById(R.id.stopButton).performClick();
				// Stopping after the first capture leaves (3,0) untaken.
				assertEquals(IBoard.Player2, Ui.board(a).get(3, 0));
			} else {
				// Taking (3,0) leaves no further capture, so the chain ends and Stop goes grey.
				Ui.touch(a, 3, 1);
				assertFalse("the chain ended by itself", a.findViewById(R.id.stopButton).isEnabled());
			}
			assertEquals(2, game.getCurPlayer());
			assertEquals("Android's turn", Ui.status(a));
			game.getPlayer(2).cancelTurn();
		}
	}

	@Test
	public void helpOpensTheRulesPage() throws Exception {
		Activity a = Launcher.launch();
		a.findViewById(R.id.helpButton).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(a.getString(R.string.helpURL), intent.getDataString());
	}

	@Test
	public void sendEmailAsksTheMailAppOrFallsBackToTheWebSite() throws Exception {
		Activity a = Launcher.launch();
		shadowOf(a).clickMenuItem(R.id.sendEmailMenuItem);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail intent's first recipient is the feedback address.
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// No mail app; a browser only.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browse";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(Utilities.mkURLIntent("http://game.example"), browser);
		shadowOf(a).clickMenuItem(R.id.sendEmailMenuItem);
		// The failed send shows a toast and then opens the web site instead.
		assertEquals(a.getString(R.string.mail_not_configured), ShadowToast.getTextOfLatestToast());
		assertEquals("http://game.example", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void privacyPolicyIsShownWithItsAcceptButton() throws Exception {
		Activity a = Launcher.launch();
		shadowOf(a).clickMenuItem(R.id.privacyPolicyMenuItem);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.privacy_policy), shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The accept button dismisses the dialog after the looper idles.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertFalse(dialog.isShowing());
	}
}
