/*
 * Holds the position as two grids indexed [column][row]: one of piece numbers and one of highlight
 * bit masks. It draws both grids and turns touches into board points. Every mutator changes a grid
 * and then calls invalidate, so onDraw always repaints from the grids. Move checks ask
 * Utilities.legalMoves about this board, and winner asks an OverlayBoard that wraps it. saveState
 * and loadState flatten both grids through Position.fromInteger into Bundle int arrays.
 */
package org.altarix.android.fanoronafree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;

import org.altarix.android.fanorona.R;

/**
 * The board on the main screen: the points with their lines, the pieces and the highlights.
 * A touch is mapped to the nearest point and handed to the touch monitor.
 */
public class BoardView extends View implements IBoard {
	/**
	 * Bundle key for the flattened pieces grid; saveState writes it and loadState reads it.
	 */
	private static final String piecesKey = "board.pieces";
	private static final String highlightsKey = "board.highlights";
	/**
	 * The marks of the last move, which clearHighlights leaves and clearMoveHighlights removes.
	 */
	private static final int MoveHighlights = HighlightAlreadyBeenThere | HighlightTombstone;
	/**
	 * The marks that offer a choice of move or capture; clearChoiceHighlights removes only these.
	 */
	private static final int ChoiceHighlights = HighlightPossibleMove | HighlightPossibleCapture;

	/**
	 * Each cell holds Empty or a player number, and drawPoint uses that number to index the colour
	 * arrays.
	 */
	private final int[][] pieces = new int[NumCols][NumRows];
	/**
	 * Each cell holds Highlight* flags, added with | and removed with &~, so several marks can
	 * share a point.
	 */
	private final int[][] highlights = new int[NumCols][NumRows];
	/**
	 * While this is null, a touch only marks the point.
	 */
	private ITouchMonitor touchMonitor = null;
	/**
	 * Read once in the constructor, so the colours are fixed for the life of the view.
	 */
	private final boolean colorBlind;
	/**
	 * One Paint serves every stroke and fill, so each draw must first set the style, width and
	 * colour it needs.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int lines, outline, highlight, activeOutline, moveHighlight;
	// Indexed by player number; entry 0 is unused.
	private final int[] player, playerHighlight, touchedPlayer;

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// colorBlind must be assigned before the color calls below, because they read it.
		colorBlind = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(fanorona.COLOR_BLIND_KEY, false);
		lines = color(R.color.lines, R.color.lines_cb);
		outline = color(R.color.outline, R.color.outline_cb);
		highlight = color(R.color.highlight, R.color.highlight_cb);
		activeOutline = color(R.color.activeOutline, R.color.activeOutline_cb);
		moveHighlight = color(R.color.move_highlight, R.color.move_highlight_cb);
		player = new int[] { 0, color(R.color.player1, R.color.player1_cb),
				color(R.color.player2, R.color.player2_cb) };
		playerHighlight = new int[] { 0, color(R.color.player1_highlight, R.color.player1_highlight_cb),
				color(R.color.player2_highlight, R.color.player2_highlight_cb) };
		touchedPlayer = new int[] { 0, color(R.color.touchedPlayer1, R.color.touchedPlayer1_cb),
				color(R.color.touchedPlayer2, R.color.touchedPlayer2_cb) };
		clear();
	}

	private int color(int id, int colorBlindId) {
		return getContext().getColor(colorBlind ? colorBlindId : id);
	}

	/*
	 * Geometry: the points are spacing() apart, centred in the view.
	 */
	private float spacing() {
		// The grid must fit both ways, so the smaller gap wins; with 9 columns and 5 rows, a 900
		// by 400 view gives min(100, 80) = 80.
		return Math.min(getWidth() / (float) NumCols, getHeight() / (float) NumRows);
	}

	float x(int h) {
		// Centres the span of spacing*(NumCols-1); in the 900 by 400 example, (900-640)/2 = 130,
		// so x(0) = 130 and x(8) = 770.
		return (getWidth() - spacing() * (NumCols - 1)) / 2 + h * spacing();
	}

	float y(int k) {
		// In the same example, (400-320)/2 = 40, so y(0) = 40 and y(4) = 360.
		return (getHeight() - spacing() * (NumRows - 1)) / 2 + k * spacing();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Two radii of 0.7 spacing leave a gap of 0.3 spacing between neighbouring pieces.
		float r = spacing() * 0.35f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(lines);
		for (int h = 0; h < NumCols; ++h) {
			for (int k = 0; k < NumRows; ++k) {
				Iterator<Position> i = Position.adjacentPositions(h, k);
				while (i.hasNext()) {
					Position p = i.next();
					canvas.drawLine(x(h), y(k), x(p.getH()), y(p.getK()), paint);
				}
			}
		}
		// This is a second pass, so every point is painted over all of the lines.
		for (int h = 0; h < NumCols; ++h) {
			for (int k = 0; k < NumRows; ++k) {
				drawPoint(canvas, x(h), y(k), r, pieces[h][k], highlights[h][k]);
			}
		}
	}

	private void drawPoint(Canvas canvas, float cx, float cy, float r, int piece, int hi) {
		if (piece != Empty) {
			paint.setStyle(Paint.Style.FILL);
			// Touching takes priority over the possible-move fill, which takes priority over the
			// plain player colour.
			paint.setColor((hi & HighlightTouching) != 0 ? touchedPlayer[piece]
					: (hi & HighlightPossibleMove) != 0 ? playerHighlight[piece] : player[piece]);
			canvas.drawCircle(cx, cy, r, paint);
			paint.setStyle(Paint.Style.STROKE);
			boolean active = (hi & HighlightActive) != 0;
			// The active piece gets an outline a quarter of its radius wide; every other piece
			// gets a 1.5 pixel one.
			paint.setStrokeWidth(active ? r / 4 : 1.5f);
			paint.setColor(active ? activeOutline : outline);
			canvas.drawCircle(cx, cy, r, paint);
		} else if ((hi & HighlightPossibleMove) != 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(highlight);
			canvas.drawCircle(cx, cy, r / 2, paint);
		}
		// The remaining marks are strokes of width r/5; the capture ring at 1.15r sits just
		// outside the piece.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r / 5);
		if ((hi & HighlightPossibleCapture) != 0) {
			paint.setColor(highlight);
			canvas.drawCircle(cx, cy, r * 1.15f, paint);
		}
		if ((hi & HighlightTouching) != 0 && piece == Empty) {
			paint.setColor(outline);
			canvas.drawCircle(cx, cy, r / 2, paint);
		}
		// The tombstone cross and the been-there dot share the move colour; the dot sets FILL
		// itself because it is drawn last.
		paint.setColor(moveHighlight);
		if ((hi & HighlightTombstone) != 0) {
			canvas.drawLine(cx - r / 2, cy - r / 2, cx + r / 2, cy + r / 2, paint);
			canvas.drawLine(cx - r / 2, cy + r / 2, cx + r / 2, cy - r / 2, paint);
		}
		if ((hi & HighlightAlreadyBeenThere) != 0) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, r / 4, paint);
		}
	}

	/**
	 * A press on a point is handed to the touch monitor; the point shows as touched until the
	 * finger leaves the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Rounds to the nearest point; with x(0) = 130 and spacing 80, a touch at x = 200 gives
		// round(0.875) = 1. Touches off the board give out-of-range indices, which legal() filters
		// out on ACTION_DOWN.
		int h = Math.round((event.getX() - x(0)) / spacing());
		int k = Math.round((event.getY() - y(0)) / spacing());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (new Position(h, k).legal()) {
				if (touchMonitor != null) {
					// The monitor runs before the touching mark is set, so the mark survives even
					// if the monitor clears highlights.
					touchMonitor.onTouch(this, h, k);
				}
				highlight(h, k, HighlightTouching);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The touching mark is cleared on every point, so it goes even if the finger slid off
			// the pressed point.
			clearEverywhere(HighlightTouching);
			break;
		}
		// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture, up
		// to its UP or CANCEL, coming to this view.
		return true;
	}

	/*
	 * IReadOnlyBoard
	 */
	@Override
	public int numPieces(int p) {
		// Counts the points holding p; numPieces(Empty) therefore counts the empty points.
		int n = 0;
		for (int h = 0; h < NumCols; ++h) {
			for (int k = 0; k < NumRows; ++k) {
				if (pieces[h][k] == p) {
					++n;
				}
			}
		}
		return n;
	}

	@Override
	public int winner() {
		return new OverlayBoard(this).winner();
	}

	@Override
	public int get(int h, int k) {
		// There is no bounds check, so an index outside the grid throws
		// ArrayIndexOutOfBoundsException.
		return pieces[h][k];
	}

	@Override
	public int get(Position p) {
		return get(p.getH(), p.getK());
	}

	/*
	 * IBoard
	 */
	@Override
	public void movePiece(int p, Move m) throws InvalidMove {
		// Only relocates the piece; captured pieces are not removed here.
		if (!isValid(p, m)) {
			throw new InvalidMove(p, m);
		}
		set(m.getFrom(), Empty);
		set(m.getTo(), p);
	}

	/**
	 * The start position: player 2 on the two far rows, player 1 on the two near ones, and the
	 * middle row alternating with its centre empty. Highlights are cleared.
	 */
	@Override
	public void clear() {
		for (int h = 0; h < NumCols; ++h) {
			for (int k = 0; k < NumRows; ++k) {
				// Row 2, read left to right with 9 columns, gives 1 2 1 2 . 1 2 1 2, so each
				// player has 9*2 + 4 = 22 pieces.
				pieces[h][k] = k < 2 ? Player2 : k > 2 ? Player1
						: h == NumCols / 2 ? Empty : ((h % 2 == 0) == (h < NumCols / 2)) ? Player1 : Player2;
				highlights[h][k] = 0;
			}
		}
		invalidate();
	}

	/**
	 * A move is valid when it is one of the player's legal moves, which are captures whenever
	 * one is possible. The capture's kind must match, unless the move captures nothing.
	 */
	@Override
	public boolean isValid(int p, Move m) {
		Iterator<Move> i = Utilities.legalMoves(this, p, null);
		while (i.hasNext()) {
			Move legal = i.next();
			// When the legal move's target is not an opponent piece, it captures nothing, so a
			// mismatched byWithdrawal still counts as valid.
			if (legal.getFrom().equals(m.getFrom()) && legal.getTo().equals(m.getTo())
					&& (legal.getByWithdrawal() == m.getByWithdrawal()
							|| get(legal.getTarget()) != Utilities.otherPlayer(p))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void set(int h, int k, int num) {
		set(h, k, num, false);
	}

	/**
	 * @param flag - whether to leave a tombstone where a piece was taken
	 */
	@Override
	public void set(int h, int k, int num, boolean flag) {
		// Existing highlights stay on the point.
		pieces[h][k] = num;
		if (flag) {
			// A false flag adds no tombstone, but it does not remove one either.
			highlights[h][k] |= HighlightTombstone;
		}
		invalidate();
	}

	@Override
	public void set(Position pos, int num) {
		set(pos.getH(), pos.getK(), num);
	}

	@Override
	public void set(Position pos, int num, boolean flag) {
		set(pos.getH(), pos.getK(), num, flag);
	}

	@Override
	public boolean loadState(Bundle b) {
		int[] p = b.getIntArray(piecesKey);
		int[] hi = b.getIntArray(highlightsKey);
		// When either array is missing, the board is left unchanged; arrays shorter than
		// NumCols*NumRows would throw in the loop.
		if (p == null || hi == null) {
			return false;
		}
		for (int i = 0; i < NumCols * NumRows; ++i) {
			// Uses the same index-to-point mapping as saveState, so a save and a load restore
			// every cell in place.
			Position pos = Position.fromInteger(i);
			pieces[pos.getH()][pos.getK()] = p[i];
			highlights[pos.getH()][pos.getK()] = hi[i];
		}
		invalidate();
		return true;
	}

	@Override
	public void saveState(Bundle b) {
		int[] p = new int[NumCols * NumRows];
		int[] hi = new int[NumCols * NumRows];
		for (int i = 0; i < NumCols * NumRows; ++i) {
			Position pos = Position.fromInteger(i);
			p[i] = get(pos);
			hi[i] = highlights[pos.getH()][pos.getK()];
		}
		b.putIntArray(piecesKey, p);
		b.putIntArray(highlightsKey, hi);
	}

	@Override
	public void highlight(int h, int k, int whichHi) {
		highlights[h][k] |= whichHi;
		invalidate();
	}

	@Override
	public void highlight(Position dest, int whichHi) {
		highlight(dest.getH(), dest.getK(), whichHi);
	}

	/**
	 * Marks where the move starts and where it goes.
	 */
	@Override
	public void highlightMove(Move m) {
		// The start square gets the been-there dot, and the destination gets the possible-move
		// mark.
		highlight(m.getFrom(), HighlightAlreadyBeenThere);
		highlight(m.getTo(), HighlightPossibleMove);
	}

	@Override
	public void clearHighlight(int h, int k, int whichHi) {
		highlights[h][k] &= ~whichHi;
		invalidate();
	}

	@Override
	public void clearHighlight(Position dest, int whichHi) {
		clearHighlight(dest.getH(), dest.getK(), whichHi);
	}

	private void clearEverywhere(int whichHi) {
		for (int h = 0; h < NumCols; ++h) {
			for (int k = 0; k < NumRows; ++k) {
				highlights[h][k] &= ~whichHi;
			}
		}
		// A single invalidate covers the whole sweep.
		invalidate();
	}

	@Override
	public void clearHighlights() {
		// Clears every bit outside MoveHighlights, including the touching, active and choice
		// marks; tombstones and been-there dots stay until clearMoveHighlights.
		clearEverywhere(~MoveHighlights);
	}

	@Override
	public void clearMoveHighlights() {
		clearEverywhere(MoveHighlights);
	}

	@Override
	public void clearChoiceHighlights() {
		clearEverywhere(ChoiceHighlights);
	}

	@Override
	public boolean isHighlighted(int h, int k, int whichHi) {
		// True when any one of the given bits is set.
		return (highlights[h][k] & whichHi) != 0;
	}

	@Override
	public boolean isHighlighted(Position x, int whichHi) {
		return isHighlighted(x.getH(), x.getK(), whichHi);
	}

	@Override
	public void setTouchMonitor(ITouchMonitor interested) {
		touchMonitor = interested;
	}
}
