/*
 * Shows each status message by setting the wrapped TextView's text.
 */
package org.altarix.android.fanoronafree;

import android.widget.TextView;

public class StatusField implements IStatusDisplay {
	private TextView view;
	
	public StatusField(TextView _view) {
		view = _view;
	}
	
	public void show(String msg) {
		view.setText(msg);
	}
}
