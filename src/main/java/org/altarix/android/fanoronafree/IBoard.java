package org.altarix.android.fanoronafree;

import android.os.Bundle;

/**
 * The Highlight constants are distinct bits, so one position can carry several at once.
 */
public interface IBoard extends IReadOnlyBoard {
	// Highlight bits:
	public static final int HighlightPossibleMove = 0x01;
	public static final int HighlightPossibleCapture = 0x02;
	public static final int HighlightAlreadyBeenThere = 0x04;
	public static final int HighlightTombstone = 0x08;
	public static final int HighlightTouching = 0x10;
	public static final int HighlightActive = 0x20;

	/**
	 * Attempt to make the given move on behalf of player p.
	 */
	public void movePiece(int p, Move m) throws InvalidMove;
	public void clear();
	/**
	 * Whether the given move is valid for player p.
	 */
	public boolean isValid(int p, Move m);
	public void set(int h, int k, int num);
	public void set(int h, int k, int num, boolean flag);
	public void set(Position pos, int num);
	public void set(Position pos, int num, boolean flag);
	public boolean loadState(Bundle b);
	public void saveState(Bundle b);
	/**
	 * Set the given highlight on a position.  The valid values are the
	 * constants in this interface beginning with <code>Highlight</code>.
	 * @param h       - horizontal coordinate
	 * @param k       - vertical coordinate
	 * @param whichHi - whichever HighlightXXX is used
	 */
	public void highlight(int h, int k, int whichHi);
	public void highlight(Position dest, int whichHi);
	public void highlightMove(Move m);
	/**
	 * Clear the given highlight.
	 * @param h       - horizontal coordinate
	 * @param k       - vertical coordinate
	 * @param whichHi - whichever HighlightXXX is used
	 */
	public void clearHighlight(int h, int k, int whichHi);
	public void clearHighlight(Position dest, int whichHi);
	public void clearHighlights();
	public void clearMoveHighlights();
	public void clearChoiceHighlights();
	public boolean isHighlighted(int h, int k, int whichHi);
	public boolean isHighlighted(Position x, int whichHi);

	/**
	 * from and to are fixed. byWithdrawal only matters when the move captures.
	 */
	static class Move {
		private final Position from;
		private final Position to;
		private boolean byWithdrawal;
		/**
		 * @param from         - position from which piece moves
		 * @param to           - position to which piece moves
		 * @param byWithdrawal - if capture occurs, by withdrawal?
		 */
		public Move(Position from, Position to, boolean byWithdrawal) {
			this.from = from;
			this.to = to;
			this.byWithdrawal = byWithdrawal;
		}
		public Position getFrom() {
			return from;
		}
		public Position getTo() {
			return to;
		}
		public boolean getByWithdrawal() {
			return byWithdrawal;
		}
		/**
		 * Return, if it exists, the location of any opposite piece that may
		 * be captured by this move...
		 */
		public Position getTarget() {
			// Null when to is not adjacent to from or the target lies off the board.
			if (byWithdrawal) {
				return from.nextByWithdrawal(to);
			}
			return from.nextByApproach(to);
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(from.toString());
			sb.append(" => ");
			sb.append(to.toString());
			sb.append(" by ");
			sb.append(byWithdrawal ? "withdrawal" : "approach");
			sb.append(")");
			return sb.toString();
		}
		/**
		 * Null unless both positions were saved. A missing byWithdrawal reads as false, meaning
		 * approach.
		 */
		public static Move load(Bundle b, String baseKey) {
			Position from =
			    Position.load(b, baseKey + ".from");
			Position to =
			    Position.load(b, baseKey + ".to");
			if (from == null || to == null) {
				return null;
			}
			return new Move(from, to, b.getBoolean(baseKey + ".byWithdrawal"));
		}
	}
	/**
	 * toString dereferences m, so m must be non-null.
	 */
	static class InvalidMove extends Exception {
		private static final long serialVersionUID = 0L;
		public InvalidMove(int p, Move m) {
			this.p = p;
			this.m = m;
		}
		@Override
		public String toString() {
			return "Invalid move for player " + Integer.toString(p) + ": " +
			    m.toString();
		}
		private int p;
		private Move m;
	}

	/**
	 * Receives touches of positions on the board.
	 */
	public static interface ITouchMonitor {
		/*
		 * Tells an interested object that the given position has just been
		 * touched on the board.
		 */
		public void onTouch(IBoard x, int h, int k);
	}
	
	/*
	 * Registers the object to be told about touches on the board; null
	 * removes the current one.
	 */
	public void setTouchMonitor(ITouchMonitor interested);
}
