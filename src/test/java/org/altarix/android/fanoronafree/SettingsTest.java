/*
 * Drives the settings screen, sounds, colour-blind display, achievements and the leaderboard
 * through the main activity. openSettings clicks the settings button and builds the Prefs activity
 * from the intent that click started. winByTouches sets up the lastCaptures position and plays its
 * final double capture by touch, so any test can produce a human win on demand. Sound and
 * achievement state is checked through reflection on Game, shown toasts and Robolectric shadows.
 * The leaderboard test runs a LeaderboardServer for its whole length and checks the figures the
 * app keeps in default shared preferences and the link it opens.
 */
package org.altarix.android.fanoronafree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.altarix.android.fanorona.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import leaderboard.LeaderboardServer;

/**
 * Settings, sounds, colour-blind mode, achievements and the leaderboard.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Player 1 has 15 pieces and ends the game with a chain of two captures. */
	private static final String[] lastCaptures = {
			"...2.....",
			".........",
			"..1.2....",
			"111111111",
			"11111...." };

	private static Prefs openSettings(Activity a) {
		a.findViewById(R.id.settingsButton).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(Prefs.class, intent).setup().get();
	}

	/**
	 * The first touch selects the piece on (2,2). The move to (3,2) takes (4,2) by approach, and
	 * the move to (3,1) takes (3,0) by approach, which removes every player 2 piece.
	 */
	private static void winByTouches(Activity a) throws Exception {
		Ui.setPosition(a, lastCaptures);
		Ui.touch(a, 2, 2);
		Ui.touch(a, 3, 2);
		Ui.touch(a, 3, 1);
		assertEquals("You won!", Ui.status(a));
	}

	@Test
	public void colourBlindModeChosenInSettingsShowsOnComingBack() throws Exception {
		ActivityController<? extends Activity> main = Launcher.controller();
		Activity a = main.get();
		Ui.touch(a, 4, 3);
		Ui.touch(a, 4, 2);
		Prefs prefs = openSettings(a);
		((CheckBoxPreference) prefs.findPreference("colorblind")).setChecked(true);
		// The activity is stopped and restarted but never destroyed, so the setting must be picked
		// up when the same activity comes back to the front.
		main.pause().stop();
		main.restart().start().resume();
		Ui.idle();
		a = main.get();
		// Colour-blind mode shows as the board_cb colour on the background of the board's parent
		// view.
		assertEquals(a.getColor(R.color.board_cb),
				((ColorDrawable) ((View) a.findViewById(R.id.board).getParent()).getBackground()).getColor());
		// 20 player 2 pieces means the opening capture from (4,3) to (4,2), which took two,
		// survived the round trip.
		assertEquals("the game goes on", 20, Ui.board(a).numPieces(IBoard.Player2));
		// Opening the name dialog with entry 1 must show Black as the second name while
		// colour-blind mode is on.
		a.findViewById(R.id.newGameButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Ui.idle();
		TextView name2 = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editName2);
		assertEquals("Black", name2.getText().toString());
	}

	@Test
	public void soundsClickOnMovesAndCheerAHumansWin() throws Exception {
		// The host's part: the media that the app's sounds play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Activity a = Launcher.launch();
		Prefs prefs = openSettings(a);
		((CheckBoxPreference) prefs.findPreference("sounds")).setChecked(true);
		winByTouches(a);
		Game game = Ui.game(a);
		// Player 1's move click must still be playing. Any one of the MediaPlayers in Game's
		// private cheers list playing counts as a cheer for the win.
		assertTrue(playing(game, "player1_click"));
		boolean cheered = false;
		for (Object cheer : (List<?>) field(game, "cheers")) {
			cheered |= ((MediaPlayer) cheer).isPlaying();
		}
		assertTrue(cheered);
	}

	private static Object field(Game game, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/**
	 * A player that was never created counts as not playing.
	 */
	private static boolean playing(Game game, String name) throws ReflectiveOperationException {
		MediaPlayer player = (MediaPlayer) field(game, name);
		return player != null && player.isPlaying();
	}

	@Test
	public void reachedAchievementsAreShownAndListed() throws Exception {
		Activity a = Launcher.launch();
		winByTouches(a);
		ImageView trophy = (ImageView) a.findViewById(R.id.trophyImageView);
		// The trophy on the main screen becomes visible with the full trophy drawable.
		assertEquals(View.VISIBLE, trophy.getVisibility());
		assertEquals(R.drawable.trophy, shadowOf(trophy.getDrawable()).getCreatedFromResId());
		// Each achievement this win reaches is announced with a toast of its title and
		// description.
		assertTrue(ShadowToast.showedToast(Achievements.EASY_WIN.getTitleDesc(a)));
		assertTrue(ShadowToast.showedToast(Achievements.OVERWHELMING_VICTORY.getTitleDesc(a)));

		shadowOf(a).clickMenuItem(R.id.achievementsMenuItem);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals("org.altarix.android.fanorona.AchievementsActivity", intent.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(org.altarix.android.fanorona.AchievementsActivity.class, intent)
				.setup().get();
		ListView rows = (ListView) list.findViewById(R.id.achievementsListView);
		// The list has 13 rows. Row 4, reached by this single win, ends in 1/1 with the full
		// trophy. Row 11 ends in 1/10 and keeps the outline drawable.
		assertEquals(13, rows.getAdapter().getCount());
		View easyWin = rows.getAdapter().getView(4, null, rows);
		assertTrue(((TextView) easyWin.findViewById(R.id.rowTitleDescTextView)).getText().toString().endsWith("1/1"));
		assertEquals(R.drawable.trophy, shadowOf(((ImageView) easyWin.findViewById(R.id.rowTrophyImageView))
				.getDrawable()).getCreatedFromResId());
		View veteran = rows.getAdapter().getView(11, null, rows);
		assertTrue(((TextView) veteran.findViewById(R.id.rowTitleDescTextView)).getText().toString().endsWith("1/10"));
		assertEquals(R.drawable.trophy_outline, shadowOf(((ImageView) veteran.findViewById(R.id.rowTrophyImageView))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anAchievementIsAnnouncedOnceAtItsThreshold() {
		Activity a = Robolectric.setupActivity(Activity.class);
		Achievements achievements = new Achievements(a);
		final int[] announced = { 0 };
		achievements.setAchievementListener((context, achievement) -> announced[0]++);
		// Counting up to one below VETERAN.threshold must not announce anything.
		for (int i = 1; i < Achievements.VETERAN.threshold; ++i) {
			achievements.incrAchievementCounter(Achievements.VETERAN);
		}
		assertEquals(0, announced[0]);
		// The increment that reaches the threshold announces once, and later increments keep
		// counting without announcing. With a threshold of 10, the extra call leaves the counter
		// at 11.
		achievements.incrAchievementCounter(Achievements.VETERAN);
		assertEquals(1, announced[0]);
		achievements.incrAchievementCounter(Achievements.VETERAN);
		assertEquals(1, announced[0]);
		assertEquals(11, Achievements.VETERAN.getCounter(PreferenceManager.getDefaultSharedPreferences(a)));
	}

	@Test
	public void leaderboardFiguresComeBackFromTheServerAndAreViewed() throws Exception {
		// The server listens on the loopback address at port 80 and is stopped in finally, even
		// when an assertion fails.
		LeaderboardServer server = new LeaderboardServer(80);
		try {
			Activity a = Launcher.launch();
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
			Prefs prefs = openSettings(a);
			EditTextPreference name = (EditTextPreference) prefs.findPreference("name");
			// Calling the change listener directly stands in for confirming a new name. It must
			// accept the name, and setText then stores it.
			assertTrue(name.getOnPreferenceChangeListener().onPreferenceChange(name, "Zed"));
			name.setText("Zed");
			// The name change sends an update with no score. The server therefore gives the first
			// unknown player the id player1 with zero games, which the app stores.
			Ui.waitFor(() -> p.getInt("num_games", -1) == 0);
			assertEquals("player1", p.getString("new_userid", null));

			winByTouches(a);
			// The win sends a score of 15, equal to player 1's remaining pieces, so games, total
			// and best become 1, 15 and 15.
			Ui.waitFor(() -> p.getInt("num_games", -1) == 1);
			assertEquals(15, p.getInt("total", -1));
			assertEquals(15, p.getInt("best", -1));

			// The leaderboard menu item opens a view link whose query carries the stored id, name,
			// game count, total and best.
			shadowOf(a).clickMenuItem(R.id.leaderboardMenuItem);
			assertEquals("http://leaderboard.example/view?userid=player1&name=Zed&numGames=1&total=15&best=15",
					shadowOf(a).getNextStartedActivity().getDataString());
		} finally {
			server.stop();
		}
	}
}
