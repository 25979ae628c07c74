package org.altarix.android.fanoronafree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import org.altarix.android.fanorona.R;

/**
 * This class is here to hold static functions that don't really fit elsewhere.
 * 
 */
public class Utilities {

	/**
	 * Makes a little popup pop up at the bottom of the screen, with the
	 * indicated message. Used mainly for providing information to the user
	 * about anything that seems to go wrong. Call from the UI thread.
	 * 
	 * @param a
	 *            The current activity, used to get the applicationContext. Must
	 *            be the UI thread.
	 * @param what
	 *            String describing what happened.
	 */
	public static void say(Activity a, String what) {
		// Toast needs a thread with a Looper, hence the UI-thread requirement.
		Toast.makeText(a.getApplicationContext(), what, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Convenience overload for {@link #say(Activity, String)}: retrieves the
	 * string from the xml resources, and displays it. May not work if called by
	 * a non-UI thread.
	 * 
	 * @param a
	 *            see {@link #say(Activity, String)}
	 * @param id
	 *            integer id of the string to display. Typically obtained as
	 *            R.string.name_of_the_string.
	 */
	public static void say(Activity a, int id) {
		Toast.makeText(a.getApplicationContext(), id, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the other player than the one called: 2 if 1 was passed, 1
	 * otherwise.
	 * 
	 * @param player
	 *            should be 1 or 2
	 */
	public static int otherPlayer(int player) {
		// When assertions are disabled, any value other than 1 yields 1.
		assert (player == 1 || player == 2);
		return (player == 1 ? 2 : 1);
	}

	/**
	 * Applies the move and returns the updated board state.
	 * 
	 * @param b
	 *            the starting board configuration
	 * @param m
	 *            the move to evaluate. Not validated.
	 * @return the resulting board
	 */
	public static IReadOnlyBoard ifBoard(IReadOnlyBoard b, IBoard.Move m) {
		// The mover is whoever stands on the origin; m is assumed to start on a piece of player 1
		// or 2.
		int player = b.get(m.getFrom());
		int other = otherPlayer(player);
		IReadOnlyBoard.OverlayBoard res = new IReadOnlyBoard.OverlayBoard(b);
		res.set(m.getTo(), player);
		res.set(m.getFrom(), IReadOnlyBoard.Empty);
		int dh = m.getTo().getH() - m.getFrom().getH();
		int dk = m.getTo().getK() - m.getFrom().getK();
		IReadOnlyBoard.Position position;
		// A withdrawal captures in the opposite direction, starting behind the origin. For a step
		// (2,2)->(3,2), approach clears from (4,2) onward and withdrawal clears from (1,2)
		// backward.
		if (m.getByWithdrawal()) {
			dh = -dh;
			dk = -dk;
			position = m.getFrom();
		} else {
			position = m.getTo();
		}
		// Removes the unbroken line of opposing pieces only. It stops at the first empty square,
		// friendly piece or board edge.
		for (position = position.step(dh, dk); position.legal()
				&& res.get(position) == other; position = position
				.step(dh, dk)) {
			res.set(position, IReadOnlyBoard.Empty);
		}
		return res;
	}

	/**
	 * Tells whether the designated player has (at least) one move available.
	 * 
	 * @param b
	 *            a board
	 * @param player
	 *            1 or 2
	 * @return whether the given player has at least one legal move available
	 */
	public static boolean hasLegalMove(IReadOnlyBoard b, int player) {
		for (int h = 0; h < IReadOnlyBoard.NumCols; ++h) {
			for (int k = 0; k < IReadOnlyBoard.NumRows; ++k) {
				if (b.get(h, k) == player) {
					for (int h2 = h - 1; h2 <= h + 1; ++h2) {
						if (h2 >= 0 && h2 < IReadOnlyBoard.NumCols) {
							for (int k2 = k - 1; k2 <= k + 1; ++k2) {
								if (k2 >= 0 && k2 < IReadOnlyBoard.NumRows
										&& (h2 != h || k2 != k)) {
									// On a 9x5 board, only positions with h+k even allow diagonal
									// steps. For example, (1,1) may reach (2,2), but (1,2) may not
									// reach (2,3). Only free neighbours count here, not captures.
									if (((h + k) % 2 == 0) || h2 == h || k2 == k) {
										if (b.get(h2, k2) == IReadOnlyBoard.Empty) {
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns an iterator over all the moves available from this position for
	 * this player. Captures are preferred: if any capture exists, only
	 * captures are returned.
	 * 
	 * @param b
	 *            the board from which to play
	 * @param player
	 *            the player granted the capability to move
	 * @param onlyFrom
	 *            tells from where moves should be considered; null means from
	 *            anywhere.
	 */
	public static Iterator<IBoard.Move> legalMoves(IReadOnlyBoard b,
			int player, IReadOnlyBoard.Position onlyFrom) {
		return new PreferCaptures(b, player, new LegalMoveIterator(b,
				player, onlyFrom));
	}

	// Helper class enumerating the moves of a player, lazily: moves are
	// computed on demand by hasNext() and next().
	private static class LegalMoveIterator implements Iterator<IBoard.Move> {
		// A single step to an empty position may yield up to two moves
		// (capture by approach and capture by withdrawal), hence two
		// cache slots.
		private IBoard.Move cache1 = null;
		// cached move capturing by withdrawal, if any.
		private IBoard.Move cache2 = null;

		// pointer to the current starting position; -1 once exhausted.
		private int fromH = 0, fromK = 0;
		private boolean onlyOneFrom;
		// iterator over the positions adjacent to (fromH, fromK); null
		// until it is needed for the current starting position.
		private Iterator<IReadOnlyBoard.Position> adjacent = null;

		// constant references pertaining to the game.
		private IReadOnlyBoard board;
		private int player;
		private int other;

		public LegalMoveIterator(IReadOnlyBoard _b, int _player,
				IReadOnlyBoard.Position _onlyFrom) {
			board = _b;
			player = _player;
			other = otherPlayer(player);
			onlyOneFrom = (_onlyFrom != null);
			if (onlyOneFrom) {
				fromH = _onlyFrom.getH();
				fromK = _onlyFrom.getK();
			}
		}

		private void updateCache() {
			// Keep hunting legal moves as long as none is cached.
			while (fromH >= 0 && cache1 == null && cache2 == null) {
				if (adjacent == null) {
					adjacent = IReadOnlyBoard.Position.adjacentPositions(fromH,
							fromK);
				}
				// (0, 0) is the only starting position not reached by
				// advancing to one of the player's pieces, so its owner
				// is checked here.
				if (fromH == 0 && fromK == 0
						&& board.get(fromH, fromK) != player
						|| !adjacent.hasNext()) {
					// Advance to the next piece of the player.
					adjacent = null;
					// Scans row by row: h from 0 to 8, then k from 0 to 4. For example, (8, 2)
					// advances to (0, 3).
					do {
						if (onlyOneFrom) {
							fromH = -1;
							fromK = -1;
							return;
						}
						fromH++;
						if (fromH >= IReadOnlyBoard.NumCols) {
							fromH = 0;
							fromK++;
						}
						if (fromK >= IReadOnlyBoard.NumRows) {
							fromH = -1;
							fromK = -1;
							return;
						}
					} while (board.get(fromH, fromK) != player);
					continue;
				}
				IReadOnlyBoard.Position from = new IReadOnlyBoard.Position(
						fromH, fromK);
				IReadOnlyBoard.Position to = adjacent.next();
				// Moves only ever land on empty positions.
				if (board.get(to) == IReadOnlyBoard.Empty) {
					boolean isCaptureTarget = false;
					int dh = to.getH() - fromH;
					int dk = to.getK() - fromK;
					// The position just past the destination, in the direction of travel. An
					// opponent there means a capture by approach.
					IReadOnlyBoard.Position beyondTo = to.step(dh,
							dk);
					if (beyondTo.legal()
							&& board.get(beyondTo) == other) {
						// Capture by approach
						cache1 = new IBoard.Move(from, to, false);
						isCaptureTarget = true;
					}
					// The position just behind the origin. An opponent there means a capture by
					// withdrawal. Both flags may hold for the same step.
					if (from.step(-dh, -dk).legal()
							&& board.get(from.step(-dh, -dk)) == other) {
						// Capture by withdrawal
						cache2 = new IBoard.Move(from, to,
								true);
						isCaptureTarget = true;
					}
					if (!isCaptureTarget) {
						cache1 = new IBoard.Move(from, to, from.step(-dh, -dk)
								.legal());
					}
				}
			}
		}

		/**
		 * Tells whether there are moves left.
		 * 
		 * @return true if a call to next() will return a value (no
		 *         NoSuchElementException thrown), false otherwise.
		 */
		synchronized public boolean hasNext() {
			updateCache();
			return cache1 != null || cache2 != null;
		}

		/**
		 * Next move.
		 * 
		 * @return the next legal move.
		 * 
		 * @exception NoSuchElementException
		 *                if advancing from an iterator whose hasNext() call
		 *                previously returned false.
		 */
		synchronized public IBoard.Move next() throws NoSuchElementException {
			// next() refreshes the cache itself, so it works without a prior hasNext(). The
			// approach move is returned before the withdrawal move from the same step.
			updateCache();
			IBoard.Move res;
			if (cache1 != null) {
				res = cache1;
				cache1 = null;
			} else if (cache2 != null) {
				res = cache2;
				cache2 = null;
			} else {
				throw new NoSuchElementException();
			}
			return res;
		}

		/**
		 * Unsupported (throws UnsupportedOperationException).
		 */
		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}
	}

	// Helper class that strips away non-capture moves, if any capture was
	// discovered.
	private static class PreferCaptures implements Iterator<IBoard.Move> {

		private boolean foundAnyCaptures = false;
		private IBoard.Move cachedWithCapture = null;
		private Vector<IBoard.Move> withoutCapture = new Vector<IBoard.Move>();
		private Iterator<IBoard.Move> withoutCaptureI = null;

		private IReadOnlyBoard board;
		private Iterator<IBoard.Move> base;
		private int other;

		public PreferCaptures(IReadOnlyBoard _b, int _player,
				Iterator<IBoard.Move> _base) {
			board = _b;
			base = _base;
			other = otherPlayer(_player);
		}

		// A move captures if an opposing piece stands on its target
		// position.
		private boolean hasCapture(IBoard.Move m) {
			IReadOnlyBoard.Position target = m.getTarget();
			return board.get(target) == other;
		}

		private void update() {
			// Stops at the first capture so captures stream out lazily. When no capture exists,
			// the whole base iterator is drained before any non-capture can be returned.
			while (base.hasNext() && cachedWithCapture == null) {
				IBoard.Move m = base.next();
				if (hasCapture(m)) {
					cachedWithCapture = m;
					// Once a capture is found, non-captures are
					// thrown away.
					foundAnyCaptures = true;
					// Non-captures seen later are skipped too, because foundAnyCaptures stays
					// true.
					withoutCapture = null;
				} else if (!foundAnyCaptures) {
					withoutCapture.add(m);
				}
			}
		}

		public boolean hasNext() {
			update();
			return cachedWithCapture != null
					|| (!foundAnyCaptures && (withoutCaptureI != null ? (withoutCaptureI
							.hasNext()) : (!withoutCapture.isEmpty())));
		}

		public IBoard.Move next() throws NoSuchElementException {
			update();
			if (cachedWithCapture != null) {
				IBoard.Move res = cachedWithCapture;
				cachedWithCapture = null;
				return res;
			}
			if (foundAnyCaptures) {
				throw new NoSuchElementException();
			}
			if (withoutCaptureI == null) {
				if (withoutCapture == null) {
					throw new NoSuchElementException();
				} else {
					// Reached only after update() has exhausted base without a capture, so the
					// collected list is complete.
					withoutCaptureI = withoutCapture.iterator();
					withoutCapture = null;
				}
			}
			return withoutCaptureI.next();
		}

		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Write a bundle to some shared preferences
	 * 
	 * Warning: no loops, might stack overflow.
	 * 
	 * @param e an editor initialized on shared preferences
	 * @param prefix where to write the entity
	 * @param b what to write
	 */
	public static void writeBundleToPreferences(SharedPreferences.Editor e, String prefix, Bundle b) {
		// The key below adds a second '/', so prefix "game" gives keys like "game//score".
		// readBundleFromPreferences appends the same double slash and must stay in step with this.
		if (!prefix.endsWith("/")) prefix += "/";
		for (String key : b.keySet()) {
			Object o = b.get(key);
			// URLEncoder turns '/' and ':' in the key into %2F and %3A. That way the reader can
			// split off a ":type" suffix and tell nested entries apart by '/'.
			key = prefix + "/" + URLEncoder.encode(key);
			if (o instanceof Integer) {
				e.putInt(key, (Integer) o);
			} else if (o instanceof Byte) {
				// Suffixes such as ":b", ":c", ":cs", ":bu" and ":ai" record the Bundle type that
				// SharedPreferences cannot hold directly.
				e.putInt(key + ":b", (Byte) o);
			} else if (o instanceof Long) {
				e.putLong(key, (Long) o);
			} else if (o instanceof Float) {
				e.putFloat(key, (Float) o);
			} else if (o instanceof Double) {
				// Doubles lose precision and are read back as Float. Values of any type not listed
				// here are silently dropped.
				e.putFloat(key, ((Double) o).floatValue());
			} else if (o instanceof Boolean) {
				e.putBoolean(key, (Boolean) o);
			} else if (o instanceof String) {
				e.putString(key, (String) o);
			} else if (o instanceof Character) {
				e.putString(key + ":c", o.toString());
			} else if (o instanceof CharSequence) {
				e.putString(key + ":cs", o.toString());
			} else if (o instanceof Bundle) {
				Bundle bundle = (Bundle) o;
				e.putInt(key + ":bu", bundle.size());
				// A nested bundle with key "sub" under "game" is written at "game//sub//...". A
				// bundle that contains itself would recurse without end.
				writeBundleToPreferences(e, key, bundle);
			} else if (o instanceof int[]) {
				e.putInt(key + ":ai", ((int[]) o).length);
				for (int i = 0; i < ((int[]) o).length; ++i) {
					// Elements go to "key#0", "key#1" and so on, and the ":ai" entry holds the
					// length.
					e.putInt(key + "#" + i, ((int[]) o)[i]);
				}
			}
		}		
	}
	
	/**
	 * Read a bundle from some shared preferences.
	 * 
	 * Warning: no loops, might stack overflow.
	 * 
	 * @param prefs the shared pref to read from
	 * @param prefix the prefix to look for in prefs
	 * @param nullIfEmpty if true, then return null if nothing's found
	 * @return a bundle (see nullIfEmpty)
	 */
	public static Bundle readBundleFromPreferences(SharedPreferences prefs, String prefix, boolean nullIfEmpty) {
		if (!prefix.endsWith("/")) prefix += "/";
		Bundle res = new Bundle();
		Map<String, ?> all = prefs.getAll();
		// This matches the writer's doubled slash: "game" becomes "game//".
		prefix += "/";
		for (String key : all.keySet()) {
			if (key.startsWith(prefix)) {
				Object o = all.get(key);
				key = key.substring(prefix.length());
				// Keys still containing '/' belong to nested bundles, which are read by the
				// recursive call instead, and keys with '#' are int array elements, read with
				// their array.
				if (key.indexOf('/') < 0 && key.indexOf('#') < 0) {
					String type = "";
					int pos = key.indexOf(':');
					if (pos>=0) { type = key.substring(pos+1); key = key.substring(0, pos); }
					String stored = key;
					key = URLDecoder.decode(key);
					if (o instanceof Integer) {
						if (type.equals("bu")) {
							// The stored size is ignored. An empty nested bundle comes back as
							// null and is left out of the result.
							Bundle b = readBundleFromPreferences(prefs, prefix + stored,true);
							if (b != null) res.putBundle(key, b);
						} else if (type.equals("b")) {
							res.putByte(key, (byte) ((Integer)o).intValue());
						} else if (type.equals("ai")) {
							int l = (Integer) o;
							int[] data = new int[l];
							for (int i = 0; i < l; ++i) {
								// Missing elements default to 0.
								data[i] = prefs.getInt(prefix + stored + "#" + i,0);
							}
							res.putIntArray(key, data);
						} else {
							res.putInt(key, (Integer)o);
						}
					}
					if (o instanceof Long) {
						res.putLong(key, (Long)o);
					}
					if (o instanceof Float) {
						res.putFloat(key, (Float)o);
					}
					if (o instanceof Boolean) {
						res.putBoolean(key, (Boolean)o);
					}
					if (o instanceof String) {
						if (type.equals("c")) {
							// A Character was written as a one-char string, so the first char
							// restores it.
							res.putChar(key, ((String)o).charAt(0));
						} else if (type.equals("cs")) {
							res.putCharSequence(key, (String)o);
						} else {
							res.putString(key, (String)o);
						}
					}
				}
			}
		}
		if (nullIfEmpty && res.isEmpty()) res = null;
		return res;
	}

	/**
	 * Builds an intent asking a web browser to go to a URL.
	 * 
	 * @param uri
	 *            The location to go.
	 */
	public static Intent mkURLIntent(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	public static void goToURL(Activity a, String uri) {
		a.startActivity(mkURLIntent(uri));
	}

	/**
	 * Calls up the mailer activity to prepare an e-mail to the support
	 * address. Falls back to the web site if no mailer is available.
	 * 
	 * @param a
	 *            Parent activity, in order to know where the mailer will
	 *            return.
	 */
	public static void sendMail(Activity a) {
		final Intent em = new Intent(Intent.ACTION_SEND);
		em.setType("plain/text");
		String[] sadr = {"feedback@mail.example"};
		em.putExtra(Intent.EXTRA_EMAIL, sadr);
		em.putExtra(Intent.EXTRA_SUBJECT, "Question about Fanorona");
		em.putExtra(Intent.EXTRA_TEXT, "\n\n--\nSent from within the Fanorona app\n");
		try {
			// Throws ActivityNotFoundException when no app handles ACTION_SEND, and the handler
			// below falls back to the web site.
			a.startActivity(em);
		} catch (ActivityNotFoundException e) {
			/*
			 * Instead, if an error occurs, try to browse to the page.
			 */
			Utilities.say(a, R.string.mail_not_configured);
			Utilities.viewWebSite(a);
		}
	}

	/**
	 * Open the homepage of the game.
	 * 
	 * @param a
	 *            Activity in which to run the browsing task.
	 */
	public static void viewWebSite(Activity a) {
		Utilities.goToURL(a, "http://game.example");
	}

	// A random generator...
	public static final Random rand = new Random();
}
