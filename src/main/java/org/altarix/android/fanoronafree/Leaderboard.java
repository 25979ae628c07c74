/*
 * Stores the player's leaderboard identity and score totals and syncs them with a leaderboard web
 * service. The identity is a display name, a server-assigned userid and a legacy userid. Values
 * live in the default SharedPreferences, and all of them except the legacy id are mirrored into a
 * plain text file on external storage through IdentCacheFile. Each read falls back from
 * preferences to that file to a default. update() posts the name, id and a score on a background
 * thread, then stores the id and totals from the XML reply. view() opens the browser with the same
 * values as query parameters.
 */
package org.altarix.android.fanoronafree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Leaderboard {
	/**
	 * KEY_NEW_USERID holds the id taken from a server reply, and KEY_OLD_USERID holds a legacy id
	 * that is sent only while no new id exists; it is cleared once a new id is stored.
	 */
	private static final String KEY_NEW_USERID = "new_userid";
	private static final String KEY_OLD_USERID = "userid";
	private static final String KEY_NAME = "name";
	private static final String KEY_NUM_GAMES = "num_games";
	private static final String KEY_TOTAL = "total";
	private static final String KEY_BEST = "best";

	private Context context;
	private SharedPreferences prefs = null;
	/**
	 * -1 means the value has not been read yet, and any negative value from preferences or the
	 * file is treated as absent.
	 */
	private int numGamesCache = -1;
	private int totalCache = -1;
	private int bestCache = -1;
	private IdentCacheFile identCacheFile = new IdentCacheFile();
	
	public Leaderboard(Context _context) {
		context = _context;
	}
	
	/**
	 * Installs a fixed demo identity with 7 games, total 15 and best 7, and clears the new id so
	 * that later requests send the legacy id instead.
	 */
	public void beFrank() {
		setName("Fanorona Frank");
		setScores(7, 15, 7);
		setUserid(null);
		setOldUserid("ahRmYW5vcm9uYS1sZWFkZXJib2FyZHILCxIEVXNlchiJJww");
	}
	
	public void beHenri() {
		setName("Henri");
		setScores(101, 364, 11);
		setUserid(null);		
		setOldUserid("ahRmYW5vcm9uYS1sZWFkZXJib2FyZHIMCxIEVXNlchihigcM");
	}
	
	/**
	 * Created lazily, and synchronized because the UI thread and update threads can both reach it
	 * first.
	 */
	private synchronized SharedPreferences getPrefs() {
		if(prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs;
	}
	
	public String getName() {
		// Falls back from preferences to the cache file, then to "Anonymous", so the result is
		// never null.
		String name = getPrefs().getString(KEY_NAME, null);
		if(name == null) {
			name = identCacheFile.getName();
			if(name == null)
				name = "Anonymous";
		}
		return name;
	}

	private String getOldUserid() {
		return getPrefs().getString(KEY_OLD_USERID, null);
	}

	private String getNewUserid() {
		// There is no default: null means no server id, and callers then try the legacy id.
		String userid = getPrefs().getString(KEY_NEW_USERID, null);
		if(userid == null)
			userid = identCacheFile.getUserid();
		return userid;
	}
	
	private synchronized int getNumGames() {
		// Each later check runs only if the earlier source gave a negative value. For example,
		// with no preference and a file value of 12 the result is 12, and with neither it is 0. A
		// non-negative value is kept in the cache until setScores replaces it.
		if(numGamesCache < 0)
			numGamesCache = getPrefs().getInt(KEY_NUM_GAMES, -1);
		if(numGamesCache < 0)
			numGamesCache = identCacheFile.getNumGames();
		if(numGamesCache < 0)
			numGamesCache = 0;
		return numGamesCache;
	}
	
	private synchronized int getTotal() {
		if(totalCache < 0)
			totalCache = getPrefs().getInt(KEY_TOTAL, -1);
		if(totalCache < 0)
			totalCache = identCacheFile.getTotal();
		if(totalCache < 0)
			totalCache = 0;
		return totalCache;
	}
	
	private synchronized int getBest() {
		if(bestCache < 0)
			bestCache = getPrefs().getInt(KEY_BEST, -1);
		if(bestCache < 0)
			bestCache = identCacheFile.getBest();
		if(bestCache < 0)
			bestCache = 0;
		return bestCache;
	}
	
	public void setName(String name) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(KEY_NAME, name);
		// The server update and the file mirror happen only after the preference commit succeeds.
		// update(0) sends the new name with a zero score.
		if (editor.commit()) {
			update(0);
			identCacheFile.setName(name);
		}
	}	

	private void setUserid(String userid) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(KEY_NEW_USERID, userid);
		if (editor.commit()) {
			identCacheFile.setUserid(userid);
		}
	}

	private void setOldUserid(String userid) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(KEY_OLD_USERID, userid);
		editor.commit();
	}

	private void setScores(int numGames, int total, int best) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(KEY_NUM_GAMES, numGames);
		editor.putInt(KEY_TOTAL, total);
		editor.putInt(KEY_BEST, best);
		// The caches change only after a successful commit, so they never hold values that
		// preferences lack.
		if(editor.commit()) {
			numGamesCache = numGames;
			totalCache = total;
			bestCache = best;
			identCacheFile.setScores(numGames, total, best);
		}
	}
	
	public void view() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		String url = "http://leaderboard.example/view";
		String userid = getNewUserid();
		String oldUserid = getOldUserid();
		// Without either id the plain page opens with no query. Otherwise the new id wins over the
		// legacy id, and name and scores follow.
		if(userid != null || oldUserid != null) {
			url += "?";
			if (userid != null)
				url += "userid=" + Uri.encode(userid);
			else if (oldUserid != null)
				url += "oldUserid=" + Uri.encode(oldUserid);
			url += "&name=" + Uri.encode(getName());
			int numGames = getNumGames();
			url += "&numGames=" + Uri.encode(Integer.toString(numGames));
			url += "&total=" + Uri.encode(Integer.toString(getTotal()));
			url += "&best=" + Uri.encode(Integer.toString(getBest()));
		}
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		// startActivity from a non-Activity context, such as an application context, requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity(intent);
	}
	
	/**
	 * Runs in a fire-and-forget thread: every exception is swallowed, so the caller never learns
	 * whether the post or the parse succeeded.
	 */
	public void update(final int score) {
		new Thread(
				new Runnable() {
					public void run() {
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost("http://leaderboard.example/update");
						String userid = getNewUserid();
						String oldUserid = getOldUserid();
						String name = getName();
						try {
							List<NameValuePair> nameValuePairs = new Vector<NameValuePair>();
							// The form carries the name, then userid or else oldUserid, then the
							// score.
							nameValuePairs.add(new BasicNameValuePair("name", name));
							if(userid != null)
								nameValuePairs.add(new BasicNameValuePair("userid", userid));
							else if (oldUserid != null)
								nameValuePairs.add(new BasicNameValuePair("oldUserid", oldUserid));
							nameValuePairs.add(new BasicNameValuePair("score", Integer.toString(score)));
							post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse resp = client.execute(post);
							InputStream content = resp.getEntity().getContent();
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							try {
								// refuse DTDs so the response cannot pull in external entities
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							} catch (ParserConfigurationException pce) {
								// parser does not support the feature
							}
							DocumentBuilder db = dbf.newDocumentBuilder();
							// The reply is an XML document whose root element carries the
							// attributes id, games, score and best.
							Document doc = db.parse(new InputSource(content));
							Element topElem = doc.getDocumentElement();
							topElem.normalize();
							// Only when no new id was sent does the reply's id get stored, and the
							// legacy id is dropped at the same time.
							if (userid == null) {
								userid = topElem.getAttribute("id");
								setUserid(userid);
								setOldUserid(null);
							}
							// Parsed in a separate try so a reply without numeric totals still
							// keeps the id. The reply's "score" attribute becomes the stored
							// total.
							try {
								int games = Integer.parseInt(topElem.getAttribute("games"));
								int total = Integer.parseInt(topElem.getAttribute("score"));
								int best = Integer.parseInt(topElem.getAttribute("best"));
								setScores(games, total, best);
							} catch (NumberFormatException nfe) {
								// ok, ignored
							}
						} catch (Exception e) {
							// update failures are ignored
						}
					}
				} ).start();
	}

	/**
	 * Holds five newline-separated lines: userid, name, games, total and best. An empty line means
	 * absent. The file is read lazily on first access and rewritten whole on every setter.
	 */
	public static class IdentCacheFile	 {
		private final static String relPath = "ident-cache.txt";
		/**
		 * Fixed under the external storage root when the object is built, so every instance,
		 * including the one Prefs creates, uses the same file.
		 */
		private final File absPath = new File(mkAbsPath());
		private final File dirPath = absPath.getParentFile();
		private boolean loaded = false;		
		private String userid = null;
		private String name = null;
		private int numGames = -1;
		private int total = -1;
		private int best = -1;

		private String mkAbsPath() {
			String externalFileDirectory = Environment.getExternalStorageDirectory().toString();
			return externalFileDirectory + "/persist/data/org.android.thibault.fanorona/" + relPath;
		}

		/**
		 * Writing needs a read-write mount, while reading also accepts a read-only mount.
		 */
		private boolean mediaMounted(boolean writing) {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED))
				return true;
			else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && !writing)
				return true;
			else
				return false;
		}

		public synchronized String getUserid() {
			if(!loaded)
				load();
			return userid;
		}

		public synchronized String getName() {
			if(!loaded)
				load();
			return name;
		}

		public synchronized int getNumGames() {
			if(!loaded)
				load();
			return numGames;
		}

		public synchronized int getTotal() {
			if(!loaded)
				load();
			return total;
		}

		public synchronized int getBest() {
			if(!loaded)
				load();
			return best;
		}

		public synchronized void setUserid(String _userid) {
			if(!loaded)
				load();
			userid = _userid;
			store();
		}

		public synchronized void setName(String _name) {
			if(!loaded)
				load();
			name = _name;
			store();
		}

		private synchronized void setScores(int _numGames, int _total, int _best) {
			if(!loaded)
				load();			
			numGames = _numGames;
			total = _total;
			best = _best;
			store();
		}

		/**
		 * Returns -1 for a missing or empty line, a non-integer or an I/O error, matching the
		 * "absent" convention of the score fields.
		 */
		private static int readIntLine(BufferedReader reader) {
			try {
				String l = reader.readLine();
				if (l != null && l.length() > 0)
					try {
						return Integer.parseInt(l);
					} catch (NumberFormatException nfe) {
						// ok, cannot set score, properly, just ignore
					}
			} catch (IOException ioe) {
				// ok, no score
			}
			return -1;
		}

		/**
		 * A negative value is written as an empty line, so readIntLine reads it back as -1. For
		 * example, numGames -1 becomes "\n".
		 */
		private static void writeIntLine(Writer out, int i) throws IOException {
			if(i >= 0)
				out.write(Integer.toString(i));
			out.write("\n");
		}

		/**
		 * If media is unmounted, name and userid are cleared and loaded stays false, so the next
		 * access tries again. If the directory is missing, everything is treated as empty and
		 * loaded is set. Otherwise the file is read.
		 */
		private synchronized void load() {
			if(!mediaMounted(false)) {
				name = null;
				userid = null;
			} else if (!dirPath.exists()) {
				name = null;
				userid = null;
				loaded = true;
			} else {
				loaded = false;
				FileReader file = null;
				BufferedReader reader = null;
				try {
					file = new FileReader(absPath);
					reader = new BufferedReader(file);
					// Line one is the userid and line two is the name, and an empty line becomes
					// null.
					userid = reader.readLine();		
					if((userid != null) && (userid.length() == 0))
						userid = null;
					name = reader.readLine();
					if((name != null) && (name.length() == 0))
						name = null;
					numGames = readIntLine(reader);
					total = readIntLine(reader);
					best = readIntLine(reader);
					loaded = true;
					reader.close();
				} catch (IOException e) {
					try {
						if (reader != null)
							reader.close();
						else if (file != null)
							file.close();
					} catch (IOException ioe) {
						// ok to ignore this error
					}
					// On a read failure, such as the file being absent while the directory exists,
					// all fields reset and loaded stays false, so later accesses retry.
					name = null;
					userid = null;
					best = -1;
					total = -1;
					numGames = -1;
				}
			}
		}

		/**
		 * Rewrites the whole file from the current fields and creates the directory first if
		 * needed. When media is not writable, only name and userid are cleared in memory.
		 */
		private synchronized void store() {
			if(!mediaMounted(true)) {
				name = null;
				userid = null;
			} else {
				if (!dirPath.exists()) {
					dirPath.mkdirs();
				}
				FileWriter out = null;
				try {
					out = new FileWriter(absPath);
					if(userid != null)
						out.write(userid);
					out.write("\n");
					if(name != null)
						out.write(name);
					out.write("\n");
					writeIntLine(out, numGames);
					writeIntLine(out, total);
					writeIntLine(out, best);
					out.close();
				} catch (IOException ioe) {
					try {
						if (out != null)
							out.close();
					} catch (IOException ee) {
						// ok to ignore this error
					}
					// The file is deleted after a failed write so that partly written content is
					// not read back by load().
					absPath.delete();
					// ok file may not be writable
				}
			}
		}
	}

}
