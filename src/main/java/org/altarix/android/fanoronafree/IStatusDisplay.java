/*
 * Declares one method through which a text message is shown.
 */
package org.altarix.android.fanoronafree;

public interface IStatusDisplay {
	public void show(String msg);
}
