/*
 * Puts an install result text into the activity's result view, when that view exists, and appends
 * the same text to the status through AppUtils.appendStatus; InstallRunnable posts it to
 * app.handler.
 */
package com.dravero.appinstaller;

import android.widget.TextView;

public final class ShowTextRunnable implements Runnable {
	public final InstallRunnable installRunnable;
	public final String text;

	public ShowTextRunnable(InstallRunnable installRunnable, String text) {
		this.installRunnable = installRunnable;
		this.text = text;
	}

	@Override
	public final void run() {
		TextView textView = installRunnable.activity.findViewById(R.id.text);
		if (textView != null) textView.setText(text);
		AppUtils.appendStatus(installRunnable.activity, text);
	}
}
