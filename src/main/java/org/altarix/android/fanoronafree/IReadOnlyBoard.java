package org.altarix.android.fanoronafree;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

// See class OverlayBoard for a modifiable copy of a board.
public interface IReadOnlyBoard {
	/**
	 * h runs over columns 0..8 and k over rows 0..4, and arrays are indexed [h][k].
	 */
	public static final int NumRows = 5;
	public static final int NumCols = 9;
	public static final int Empty = 0;
	public static final int Player1 = 1;
	public static final int Player2 = 2;
	public int numPieces(int p);
	public int winner();
	public int get(int h, int k);
	public int get(Position p);

	/**
	 * A copy of a board whose spaces can be set without affecting the
	 * board it was copied from.
	 */
	static class OverlayBoard implements IReadOnlyBoard {
		/**
		 * Pieces and counts are copied once, so later changes to the parent are not seen here.
		 */
		public OverlayBoard(IReadOnlyBoard b) {
			parent = b;
			player1Count = parent.numPieces(Player1);
			player2Count = parent.numPieces(Player2);
			spaces = new int[NumCols][NumRows];
			for (int h=0; h < NumCols; ++h) {
				for (int k=0; k < NumRows; ++k) {
					spaces[h][k] = parent.get(h,  k);
				}
			}
		}

		@Override
		public int numPieces(int p) {
			switch (p) {
				case Player1:
					return player1Count;
				case Player2:
					return player2Count;
			}
			return 0;
		}

		@Override
		public int winner() {
			// A side with no pieces loses. Otherwise Player1 without a legal move loses, then
			// Player2 without one. 0 means no winner yet.
			if (numPieces(Player1) == 0) {
				return Player2;
			}
			if (numPieces(Player2) == 0) {
				return Player1;
			}
			if (Utilities.hasLegalMove(this,  Player1)) {
				return Utilities.hasLegalMove(this,  Player2) ? 0 : Player1;
			}
			return Player2;
		}

		@Override
		public int get(int h, int k) {
			return spaces[h][k];
		}

		@Override
		public int get(Position p) {
			return get(p.getH(), p.getK());
		}
		public void set(int h, int k, int p) {
			// The old occupant's count is removed before the new one is added, so setting the same
			// value leaves the counts unchanged.
			assert h >= 0 && h < NumCols && k >= 0 && k < NumRows;
			switch(get(h, k)) {
				case Player1:
					player1Count--;
					break;
				case Player2:
					player2Count--;
					break;
			}
			spaces[h][k] = p;
			switch(p) {
				case Player1:
					player1Count++;
					break;
				case Player2:
					player2Count++;
					break;
			}
		}
		public void set(Position p, int num) {
			set(p.getH(), p.getK(), num);
		}

		// Overlay boards save nothing:
		public void saveState(Bundle state) {
		}
		private IReadOnlyBoard parent;
		private int player1Count, player2Count;
		private int[][] spaces;
	}
	
	public static class Position {
		public Position(int h, int k) {
			this.h = h;
			this.k = k;
		}
		public int getH() { return this.h; }
		public int getK() { return this.k; }
		/**
		 * This overloads rather than overrides Object.equals, so List.contains and hash lookups do
		 * not use it.
		 */
		public boolean equals(Position that) {
			return h==that.h && k==that.k;
		}

		public boolean legal() {
			return h >= 0 && h < NumCols && k >= 0 && k < NumRows;
		}

		/**
		 * Points where h-k is even have diagonals, e.g. (2,0) yes and (1,0) no. For (0,1), -1 % 2
		 * is -1, so the point is still not strong.
		 */
		private static boolean strong(int h, int k) {
			return ((h - k) % 2) == 0;
		}

		/**
		 * @return whether the two board positions are physically adjacent so a
		 *         connecting line may be drawn from one to the other.
		 */
		public static boolean adjacent(int h1, int k1, int h2, int k2) {
			// Positions must be distinct and at most one step apart each way, and diagonal steps
			// only count from a strong point. (0,0)-(1,1) is adjacent, (1,0)-(2,1) is not.
			if ((h1 != h2 || k1 != k2) &&
					Math.abs(h1 - h2) <= 1 && Math.abs(k1 - k2) <= 1) {
				return h1==h2 || k1==k2 || strong(h1, k1);
			}
			return false;
		}
		public boolean adjacent(int h, int k) {
			return adjacent(this.h, this.k, h, k);
		}
		public boolean adjacent(Position that) {
			return adjacent(that.getH(), that.getK());
		}

		/**
		 * Given the position to which a piece moves from here, return the
		 * position beyond it in the direction of the move, which would be
		 * captured by approach.
		 *
		 * @param to - the position to which the piece moves
		 * @return that position, or null if to is not adjacent or the
		 *         position is off the board.
		 */
		public Position nextByApproach(Position to) {
			Position res;
			if (!adjacent(to)) {
				res = null;
			} else {
				// From (2,2) to (3,2), approach targets (4,2) and withdrawal targets (1,2).
				int dh = to.getH() - h, dk = to.getK() - k;
				res = new Position(to.getH() + dh, to.getK() + dk);
				if (!res.legal()) {
					res = null;
				}
			}
			return res;
		}

		/**
		 * Given the position to which a piece moves from here, return the
		 * position behind this one, opposite to the direction of the move,
		 * which would be captured by withdrawal.
		 *
		 * @param to - the position to which the piece moves
		 * @return that position, or null if to is not adjacent or the
		 *         position is off the board.
		 */
		public Position nextByWithdrawal(Position to) {
			Position res;
			if (!adjacent(to)) {
				res = null;
			} else {
				int dh = to.getH() - h, dk = to.getK() - k;
				res = new Position(h - dh, k - dk);
				if (!res.legal()) {
					res = null;
				}
			}
			return res;
		}

		/**
		 * @return an object that can be used to enumerate all positions
		 * adjacent to this one.
		 */
		public Iterator<Position> adjacentPositions() {
			return adjacentPositions(h, k);
		}
		public static Iterator<Position> adjacentPositions(int h, int k) {
			class I implements Iterator<Position>{
				/**
				 * Starting at dh=-2, dk=1 makes the first step wrap to (-1,-1). cachedNextH < 0
				 * means nothing is cached.
				 */
				private int h, k, dh, dk, cachedNextH, cachedNextK;
				public I(int h, int k) {
					this.h = h;
					this.k = k;
					dh = -2;
					dk = 1;
					cachedNextH = cachedNextK = -1;
				}
				private void update() {
					if (cachedNextH < 0) {
						while (dh < 2) {
							++dk;
							if (dk > 1) {
								dk = -1;
								++dh;
								if (dh >= 2) {
									return;
								}
							} else if (dh == 0 && dk == 0) {
								continue;
							}
							int ch = h + dh, ck = k + dk;
							if (ch >= 0 && ch < NumCols && ck >= 0 && ck < NumRows &&
								(dh == 0 || dk == 0 || Position.strong(h, k))) {
								cachedNextH = ch;
								cachedNextK = ck;
								return;
							}
						}
					}
				}
				@Override
				public boolean hasNext() {
					update();
					return cachedNextH >= 0;
				}
				@Override
				public Position next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					Position res = new Position(cachedNextH, cachedNextK);
					cachedNextH = cachedNextK = -1;
					return res;
				}
				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}
			}
			return new I(h, k);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(Integer.toString(h));
			sb.append(",");
			sb.append(Integer.toString(k));
			sb.append(")");
			return sb.toString();
		}

		/**
		 * @return the position a distance horizontally and vertically given
		 *         by the parameters from this one.
		 */
		public Position step(int dh, int dk) {
			return new Position(h + dh, k + dk);
		}

		public static Position load(Bundle b, String baseKey) {
			// -1 marks an absent key, since valid coordinates are non-negative.
			int h = b.getInt(baseKey + ".h", -1);
			int k = b.getInt(baseKey + ".k", -1);
			if (h < 0 || k < 0) {
				return null;
			}
			return new Position(h, k);
		}

		public void save(Bundle b, String baseKey) {
			b.putInt(baseKey + ".h", h);
			b.putInt(baseKey + ".k", k);
		}

		public static List<Position> loadList(Bundle b, String key) {
			// A missing count gives null, which is distinct from an empty list. Entries that fail
			// to load are skipped, so the list may be shorter than N.
			int N = b.getInt(key + ".N", -1); 
			if (N < 0) {
				return null;
			}
			List<Position> res = new Vector<Position>();
			for (int i = 0; i < N; ++i) {
				Position pos = load(b, key + "." + Integer.toString(i));
				if (pos != null) {
					res.add(pos);
				}
			}
			return res;
		}

		public static void saveList(Bundle b, String key, List<Position> l) {
			int N = l.size();
			b.putInt(key + ".N", N);
			for (int i = 0; i < N; ++i) {
				l.get(i).save(b, key + "." + Integer.toString(i));
			}
		}
		
		/**
		 * @return the index uniquely identifying this position, as read by
		 *         fromInteger.
		 */
		public int toInteger() {
			// (3,2) gives 3 + 2*9 = 21, and fromInteger(21) gives (21%9, 21/9) = (3,2). The range
			// is 0..44.
			return h + k * NumCols;
		}
		/**
		 * @param i - position index, as produced by toInteger
		 * @return the position corresponding to the index.
		 */
		public static Position fromInteger(int i) {
			return new Position(i % NumCols, i / NumCols);
		}

		private final int h, k;
	}
}
