/*
 * Settings screen built from the preferences resource. When no "name" preference exists yet, the
 * name stored in the ident cache file is copied in before the screen loads. Name edits also go
 * through Leaderboard.setName, which commits the name and pushes it to the server. Returning true
 * lets the framework save the value as well.
 */
package org.altarix.android.fanoronafree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.altarix.android.fanorona.R;

public class Prefs extends PreferenceActivity {
	protected void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		if(!p.contains("name")) {
			String name = new Leaderboard.IdentCacheFile().getName();
			if(name != null) {
				SharedPreferences.Editor edit = p.edit();
				edit.putString("name", name);
				edit.commit();
			}
		}
		addPreferencesFromResource(R.xml.preferences);
		Preference namePref = findPreference("name");
		namePref
			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					new Leaderboard(
							getApplicationContext())
							.setName(newValue.toString());
					return true;
				}
			});
	}
}
