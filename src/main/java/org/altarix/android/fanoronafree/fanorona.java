package org.altarix.android.fanoronafree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.altarix.android.fanorona.R;

/**
 * The main screen: the status line, the board and the button bar, with the options menu. It
 * creates the players and the Game, and hands every control to the Game call that does its job.
 */
public class fanorona extends Activity implements View.OnClickListener {
	/**
	 * The preference key of the colour-blind mode, set on the Prefs screen.
	 */
	public static final String COLOR_BLIND_KEY = "colorblind";

	private static final int[] buttonIds = { R.id.newGameButton, R.id.undoButton, R.id.redoButton,
		R.id.stopButton, R.id.settingsButton, R.id.helpButton };

	private Game game = null;
	private boolean colorBlind;

	private final Runnable updateControls = new Runnable() {
		public void run() {
			if (game != null) {
				findViewById(R.id.undoButton).setEnabled(game.canUndo());
				findViewById(R.id.redoButton).setEnabled(game.canRedo());
				findViewById(R.id.stopButton).setEnabled(game.canStop());
			}
		}
	};

	/**
	 * With no game saved, the human (player 1, first to move) plays the AI (player 2, easy) with
	 * forced captures. A saved game brings back its own kinds of players.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		colorBlind = prefs.getBoolean(COLOR_BLIND_KEY, false);
		setContentView(colorBlind ? R.layout.main_cb : R.layout.main);
		for (int id : buttonIds) {
			findViewById(id).setOnClickListener(this);
		}
		Bundle saved = Game.savedCurrentState(prefs);
		if (saved == null) {
			saved = new Bundle();
		}
		game = new Game((IBoard) findViewById(R.id.board), savedInstanceState,
				new StatusField((TextView) findViewById(R.id.status)),
				makePlayer(saved, 1, IPlayer.PLAYER1_KIND_KEY, IPlayer.KIND_LOCAL_HUMAN),
				makePlayer(saved, 2, IPlayer.PLAYER2_KIND_KEY, IPlayer.KIND_LOCAL_AI),
				1, this, this, true);
	}

	private static IPlayer makePlayer(Bundle saved, int id, String kindKey, int defaultKind) {
		if (saved.getInt(kindKey, defaultKind) == IPlayer.KIND_LOCAL_AI) {
			return new AIPlayer(saved, id, saved.getInt(AIPlayer.difficultyLevelKey(id), AIPlayer.EASY_LEVEL));
		}
		return new HumanPlayer(saved, null, id);
	}

	/**
	 * Coming back, from Settings for one, shows the colour-blind mode chosen there.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (colorBlind != PreferenceManager.getDefaultSharedPreferences(this).getBoolean(COLOR_BLIND_KEY, false)) {
			recreate();
		} else {
			game.resumeAIPlayer();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		game.pauseAIPlayer();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		game.saveHistory(editor);
		editor.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		game.saveTransientState(outState);
	}

	@Override
	protected void onDestroy() {
		game.getPlayer(1).cancelTurn();
		game.getPlayer(2).cancelTurn();
		game.close();
		super.onDestroy();
	}

	/**
	 * Called by the Game as the turn changes. The controls are brought up to date once the Game
	 * has recorded the move.
	 */
	public void onCurrentPlayer(int player) {
		findViewById(R.id.board).post(updateControls);
	}

	/**
	 * A touch may have changed what Undo, Redo and Stop can do.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		updateControls.run();
		return handled;
	}

	public void say(String msg) {
		Utilities.say(this, msg);
	}

	/**
	 * Shows the trophy on the main screen for as long as the title and description are told.
	 */
	public void displayAchievement(Achievements.Achievement achievement) {
		final ImageView trophy = (ImageView) findViewById(R.id.trophyImageView);
		trophy.setImageResource(R.drawable.trophy);
		trophy.setVisibility(View.VISIBLE);
		say(achievement.getTitleDesc(this));
		trophy.postDelayed(new Runnable() {
			public void run() {
				trophy.setVisibility(View.GONE);
			}
		}, 3500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.undoMenuItem).setEnabled(game.canUndo());
		menu.findItem(R.id.redoMenuItem).setEnabled(game.canRedo());
		menu.findItem(R.id.stopMenuItem).setEnabled(game.canStop());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return doAction(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		doAction(v.getId());
	}

	/**
	 * Does the job of a button or menu item.
	 *
	 * @return whether the id names one.
	 */
	private boolean doAction(int id) {
		switch (id) {
		case R.id.newGameButton:
		case R.id.newGameMenuItem:
			showDialog(R.string.aiOrHumanPrompt);
			break;
		case R.id.undoButton:
		case R.id.undoMenuItem:
			game.rollback();
			break;
		case R.id.redoButton:
		case R.id.redoMenuItem:
			game.rollforward();
			break;
		case R.id.stopButton:
		case R.id.stopMenuItem:
			game.endTurn();
			break;
		case R.id.settingsButton:
		case R.id.prefsMenuItem:
			startActivity(new Intent(this, Prefs.class));
			break;
		case R.id.helpButton:
		case R.id.helpMenuItem:
			Utilities.goToURL(this, getString(R.string.helpURL));
			break;
		case R.id.leaderboardMenuItem:
			game.getLeaderboard().view();
			break;
		case R.id.achievementsMenuItem:
			// The app package's own AchievementsActivity.
			startActivity(new Intent().setClassName(this, getPackageName() + ".AchievementsActivity"));
			break;
		case R.id.sendEmailMenuItem:
			Utilities.sendMail(this);
			break;
		case R.id.privacyPolicyMenuItem:
			showDialog(R.string.privacy_policy);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Dialog ids are the ids of the resources that the dialogs show, so they differ from the
	 * subclass's layout id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case R.string.aiOrHumanPrompt:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.aiOrHumanPrompt)
				.setItems(new CharSequence[] { getString(R.string.aiChoice), getString(R.string.humanOnHumanChoice) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDialog(which == 0 ? R.layout.ai_game_config
									: colorBlind ? R.layout.human_name_cb : R.layout.human_name);
						}
					})
				.create();
		case R.layout.ai_game_config:
			return aiGameConfigDialog();
		case R.layout.human_name:
		case R.layout.human_name_cb:
			return humanNameDialog(id);
		case R.string.privacy_policy:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.privacyPolicyMenuItemLabel)
				.setMessage(R.string.privacy_policy)
				.setPositiveButton(R.string.privacy_policy_accept, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	private Dialog aiGameConfigDialog() {
		final Dialog dlg = new Dialog(this);
		dlg.setTitle(R.string.aiNewGameTitle);
		dlg.setContentView(R.layout.ai_game_config);
		dlg.findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean goFirst = ((RadioButton) dlg.findViewById(R.id.goFirstYesRadioButton)).isChecked();
				boolean forced = ((RadioButton) dlg.findViewById(R.id.forcedMovesYesRadioButton)).isChecked();
				// The skill levels are listed from AIPlayer.EASY_LEVEL up.
				int level = AIPlayer.EASY_LEVEL
						+ ((Spinner) dlg.findViewById(R.id.skillLevelSpinner)).getSelectedItemPosition();
				newGame(new HumanPlayer(null, null, 1), new AIPlayer(null, 2, level), goFirst ? 1 : 2, forced);
				dlg.dismiss();
			}
		});
		dlg.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		return dlg;
	}

	private Dialog humanNameDialog(int layout) {
		final Dialog dlg = new Dialog(this);
		dlg.setTitle(R.string.humanNamesTitle);
		dlg.setContentView(layout);
		final EditText name1 = (EditText) dlg.findViewById(R.id.editName1);
		final EditText name2 = (EditText) dlg.findViewById(R.id.editName2);
		name1.setText(defaultName(1));
		name2.setText(defaultName(2));
		dlg.findViewById(R.id.humanNameOKButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newGame(new HumanPlayer(null, nameOrDefault(name1, 1), 1),
						new HumanPlayer(null, nameOrDefault(name2, 2), 2), 1, game.getUseForcedCaptures());
				dlg.dismiss();
			}
		});
		return dlg;
	}

	private String defaultName(int player) {
		if (player == 1) {
			return getString(colorBlind ? R.string.defaultHumanName1cb : R.string.defaultHumanName1);
		}
		return getString(colorBlind ? R.string.defaultHumanName2cb : R.string.defaultHumanName2);
	}

	private String nameOrDefault(EditText edit, int player) {
		String name = edit.getText().toString().trim();
		return name.length() > 0 ? name : defaultName(player);
	}

	/**
	 * As in a roll back, the old players stop first and none of them keeps the board's touches.
	 */
	private void newGame(IPlayer player1, IPlayer player2, int firstPlayer, boolean useForcedCaptures) {
		game.getPlayer(1).cancelTurn();
		game.getPlayer(2).cancelTurn();
		game.getBoard().setTouchMonitor(null);
		game.newGame(player1, player2, firstPlayer, useForcedCaptures);
	}
}
