package org.altarix.android.fanorona;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

/* *
 * Subclass of the free version's main activity that additionally shows a
 * one-time announcement about the last update.
 * 
 */
public class fanorona extends org.altarix.android.fanoronafree.fanorona {

    /* *
     * The shared preference key used to track whether the announcement about
     * the last update was already acknowledged. 
     */
    private static final String ANNOUNCED_NO_MORE_UPDATES_KEY = "ANNOUNCED_NO_MORE_UPDATES_KEY";
    
    /* *
     * Tests whether the announcement about the last update was already made.
     * 
     * @return {@code true} if it has, {@code false} otherwise.
     */
    private boolean announced() {
    	// A missing key reads as false, so a fresh install shows the announcement.
    	return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
        											getBoolean(ANNOUNCED_NO_MORE_UPDATES_KEY, 
        											           false);
    }
    
    /* (non-Javadoc)
     * @see org.altarix.android.fanoronafree.fanorona#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is only set by the OK button, so closing the dialog any other way shows it
        // again on the next create.
        if (!announced())
        	showDialog(R.layout.announce_last_update);
    }
    
    /* (non-Javadoc)
     * @see org.altarix.android.fanoronafree.fanorona#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
        // The layout resource id doubles as the dialog id, so it must not collide with any id the
        // superclass handles.
        case R.layout.announce_last_update:
        	dlg = new Dialog(this);
        	final Dialog dialog1 = dlg; // necessary for use in the listener below
        	dlg.setContentView(R.layout.announce_last_update);
        	Button okButton = (Button) dlg.findViewById(R.id.acknowledgeLastUpdateButton);
        	okButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                SharedPreferences prefs = PreferenceManager.
                                                		getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean(ANNOUNCED_NO_MORE_UPDATES_KEY, true);
                                                // commit writes synchronously, so the flag is stored
                                                // before the dialog closes.
                                                editor.commit();
                                                dialog1.dismiss();
                                            }
                                        });
            break;
        default:
        	// Every other dialog id is left to the superclass.
        	dlg = super.onCreateDialog(id);
        	break;
        }
        return dlg;
    }
	
}
