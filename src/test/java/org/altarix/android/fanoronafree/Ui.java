package org.altarix.android.fanoronafree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.altarix.android.fanorona.R;

/**
 * What a user does and sees on the main screen.
 */
public class Ui {
	public static BoardView board(Activity a) {
		return (BoardView) a.findViewById(R.id.board);
	}

	public static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.status)).getText().toString();
	}

	public static Game game(Activity a) throws ReflectiveOperationException {
		java.lang.reflect.Field f = fanorona.class.getDeclaredField("game");
		f.setAccessible(true);
		return (Game) f.get(a);
	}

	/** A finger put down on point (h,k) and lifted, through the activity's window. */
	public static void touch(Activity a, int h, int k) {
		BoardView board = board(a);
		int[] at = new int[2];
		board.getLocationInWindow(at);
		float x = at[0] + board.x(h), y = at[1] + board.y(k);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Puts the pieces of the rows (top row first; '1', '2' or '.') on the board, with no
	 * highlights, and has player 1 take the turn again.
	 */
	public static void setPosition(Activity a, String... rows) throws ReflectiveOperationException {
		BoardView board = board(a);
		board.clearHighlights();
		board.clearMoveHighlights();
		put(board, rows);
		Game game = game(a);
		game.getPlayer(1).takeTurn(game.curTurnId);
	}

	public static BoardView put(BoardView board, String... rows) {
		for (int k = 0; k < IBoard.NumRows; ++k) {
			for (int h = 0; h < IBoard.NumCols; ++h) {
				char c = rows[k].charAt(h);
				board.set(h, k, c == '.' ? IBoard.Empty : c - '0');
			}
		}
		return board;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where the AI's moves land, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}
}
