/*
 * Shows the achievements list. onCreate loads the achievements layout and attaches a RowAdapter
 * over the static Achievements.achievements array. For each row the adapter writes the
 * achievement's title and description, its stored counter against its threshold, and a filled or
 * outlined trophy depending on whether it is achieved.
 */
package org.altarix.android.fanoronafree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.altarix.android.fanorona.R;

public class AchievementsActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievements);
        ListView listView = (ListView)findViewById(R.id.achievementsListView);
        listView.setAdapter(new RowAdapter(Achievements.achievements));
    }

    private class RowAdapter extends BaseAdapter
    {
    	/**
    	 * Set when the adapter is built; as an inner class it reaches the enclosing activity's
    	 * getApplicationContext.
    	 */
    	private final Context context = getApplicationContext();
    	private final Achievements.Achievement[] achievements;
    	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    	public RowAdapter(Achievements.Achievement[] _achievements)
    	{
    		achievements = _achievements;
    	}
    	
    	@Override
    	public int getCount()
    	{
    		return achievements.length;
    	}

    	@Override
		public Object getItem(int position)
    	{
			return null;
		}
    	
    	@Override
		public long getItemId(int position)
    	{
			return 0;
		}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent)
    	{
    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused as is; a new one is inflated without a parent.
			View row = (convertView == null) ? inflater.inflate(R.layout.achievement_row, null) : convertView; 

			Achievements.Achievement achievement = achievements[position];

			TextView titleDescView = (TextView)row.findViewById(R.id.rowTitleDescTextView);

			// Text is the title/description, a blank line, then progress, e.g. counter 3 and
			// threshold 5 gives "3/5".
			titleDescView.setText(achievement.getTitleDesc(context) + "\n\n" +
					achievement.getCounter(prefs) + "/" + achievement.threshold);

			ImageView trophyView = (ImageView)row.findViewById(R.id.rowTrophyImageView);
			
			// Both branches set the image, so a recycled row never keeps the trophy of the
			// achievement it showed before.
			if (achievement.achieved(prefs))
			{
				trophyView.setImageResource(R.drawable.trophy);
			}
			else
			{
				trophyView.setImageResource(R.drawable.trophy_outline);
			}

			return row;
    	}
    }
}
