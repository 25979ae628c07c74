package org.altarix.android.fanorona;

/* *
 * An Activity with the same functionality as the AchievementsActivity
 * it inherits from.
 * 
 */
public class AchievementsActivity extends org.altarix.android.fanoronafree.AchievementsActivity {

}
