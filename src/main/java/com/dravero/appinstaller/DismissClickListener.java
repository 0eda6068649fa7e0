/*
 * Click listener that closes the dialog it was built with; showErrorDialog attaches it to the OK
 * button.
 */
package com.dravero.appinstaller;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
	public final Dialog dlg;

	public DismissClickListener(Dialog dialog) {
		dlg= dialog;
	}
	
	@Override
	public final void onClick(View v) {
		dlg.dismiss();
	}
}
