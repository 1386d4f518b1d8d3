/*
 * Lets callers close either wall dialog and check whether it has been closed.
 */
package com.mivinex.plugin.credit.widget;

public interface Dismissible {
	public void closeDialog();
	public boolean isClosed();
}
