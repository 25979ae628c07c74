/*
 * Keeps per-achievement counters in the default SharedPreferences and reports when one reaches its
 * threshold. Each Achievement stores its count under a key built from its numeric id and counts as
 * achieved once the count reaches its threshold. incrAchievementCounter bumps a count and notifies
 * the registered listener at the moment the count first crosses the threshold.
 */
package org.altarix.android.fanoronafree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.altarix.android.fanorona.R;

public class Achievements {
    public static interface IAchievementListener {
        public void onAchievementAchieved(Context context, Achievement achievement);
    }
    /**
     * title_id and desc_id are string resource ids. id forms the preference key, so ids must
     * differ between achievements, and changing one leaves the stored count behind.
     */
    public static class Achievement {
        public final int title_id;
        public final int desc_id;
        public final int id;
        public final int threshold;
        public Achievement(final int _title_id, final int _desc_id, final int _id, final int _threshold) {
            title_id = _title_id;
            desc_id = _desc_id;
            id = _id;
            threshold = _threshold;
        }
        public String prefKeyPrefix() {
            // Id 13 gives "ACHIEVEMENT_13_", and the counter key becomes "ACHIEVEMENT_13_COUNTER".
            return ACHIEVEMENT_PREF_KEY_PREFIX + id + "_"; 
        }
        private String counterKey() {
            return prefKeyPrefix() + "COUNTER";
        }
        public int getCounter(final SharedPreferences prefs) {
            return getCounter(prefs, 0);
        }
        public int getCounter(final SharedPreferences prefs, final int defValue) {
            return prefs.getInt(counterKey(), defValue);
        }
        public void setCounter(final SharedPreferences prefs, final int counter) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(counterKey(), counter);
            // commit writes synchronously, so the new count can be read back at once by achieved.
            edit.commit();
        }
        public void clearCounter(final SharedPreferences prefs) {
            setCounter(prefs, 0);
        }
        public boolean achieved(final SharedPreferences prefs) {
            // A missing counter reads as 0, so nothing is achieved before its first increment.
            // With threshold 1, the first increment achieves it.
            return getCounter(prefs) >= threshold;
        }
        public String getTitleDesc(final Context context) {
            return getTitle(context) + ": " + getDesc(context);
        }
        public String getTitle(final Context context) {
            return context.getResources().getString(title_id);
        }
        public String getDesc(final Context context) {
            return context.getResources().getString(desc_id);
        }
    }
    
    private static final String ACHIEVEMENT_PREF_KEY_PREFIX = "ACHIEVEMENT_";

    // Single-game achievements
    public static final Achievement BIG_CAPTURE = new Achievement(R.string.ach_title_big_capture, R.string.ach_desc_big_capture, 1, 1);
    public static final Achievement MEGA_CAPTURE = new Achievement(R.string.ach_title_mega_capture, R.string.ach_desc_mega_capture, 2, 1);
    public static final Achievement SHORT_RAMPAGE = new Achievement(R.string.ach_title_short_rampage, R.string.ach_desc_short_rampage, 3, 1);
    public static final Achievement LONG_RAMPAGE = new Achievement(R.string.ach_title_long_rampage, R.string.ach_desc_long_rampage, 4, 1);
    
    // Beat AI
    public static final Achievement EASY_WIN = new Achievement(R.string.ach_title_easy_win, R.string.ach_desc_easy_win, 5, 1);
    public static final Achievement MEDIUM_WIN = new Achievement(R.string.ach_title_medium_win, R.string.ach_desc_medium_win, 6, 1);
    public static final Achievement HARD_WIN = new Achievement(R.string.ach_title_hard_win, R.string.ach_desc_hard_win, 7, 1);
    public static final Achievement VERY_HARD_WIN = new Achievement(R.string.ach_title_very_hard_win, R.string.ach_desc_very_hard_win, 8, 1);

    // Victory margin
    public static final Achievement STRONG_VICTORY = new Achievement(R.string.ach_title_strong_victory, R.string.ach_desc_strong_victory, 9, 1);
    public static final Achievement DECISIVE_VICTORY = new Achievement(R.string.ach_title_decisive_victory, R.string.ach_desc_decisive_victory, 10, 1);
    public static final Achievement OVERWHELMING_VICTORY = new Achievement(R.string.ach_title_overwhelming_victory, R.string.ach_desc_overwhelming_victory, 11, 1);

    // Number of games
    public static final Achievement VETERAN = new Achievement(R.string.ach_title_veteran, R.string.ach_desc_veteran, 13, 10);
    
    // Miscellaneous
    public static final Achievement LIGHTNING_PLAY = new Achievement(R.string.ach_title_lightning_play, R.string.ach_desc_lightning_play, 14, 1);
    
    public static final Achievement achievements[] = { 
        BIG_CAPTURE,
        MEGA_CAPTURE,
        SHORT_RAMPAGE,
        LONG_RAMPAGE,
        
        EASY_WIN,
        MEDIUM_WIN,
        HARD_WIN,
        VERY_HARD_WIN,
        
        STRONG_VICTORY,
        DECISIVE_VICTORY,
        OVERWHELMING_VICTORY,

        VETERAN,
        
        LIGHTNING_PLAY
        };
    
    private Context context;
    private IAchievementListener achievementListener = null;

    public Achievements(final Context _context) {
        context = _context;
    }

    public void setAchievementListener(final IAchievementListener _achievementListener) {
        achievementListener = _achievementListener;
    }
    
    /**
     * State is read before the increment so the listener fires exactly once, on the increment that
     * crosses the threshold. For VETERAN, going from 9 to 10 fires; going from 10 to 11 only
     * counts.
     */
    public void incrAchievementCounter(final Achievement achievement) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean achievedBefore = achievement.achieved(prefs);
        final int counter = achievement.getCounter(prefs);
        achievement.setCounter(prefs, counter+1);
        if (!achievedBefore) {
            final boolean achievedAfter = achievement.achieved(prefs);
            if (achievedAfter) {
                
                // The listener is called without a null check, so setAchievementListener must have
                // been called before any counter can cross its threshold.
                achievementListener.onAchievementAchieved(context, achievement);
            }
        }
    }
}
