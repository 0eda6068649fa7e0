/*
 * Binder-side base for the platform's IIntentSender interface that routes both send signatures to
 * onIntent, so subclasses see only the delivered intent. All other arguments are dropped, and the
 * int-returning form always reports 0.
 */
package app.install;

import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class IntentSenderStub extends IIntentSender.Stub {
	public IntentSenderStub() {
	}

	public abstract void onIntent(Intent intent);

	@Override
	public final void send(int code, Intent intent, String resolvedType,
			IBinder iBinder, IIntentReceiver iIntentReceiver, String requiredPermission, Bundle bundle) {
		this.onIntent(intent);
	}

	public final int send(int code, Intent intent, String resolvedType,
			IIntentReceiver iIntentReceiver, String requiredPermission, Bundle bundle) {
		this.onIntent(intent);
		return 0;
	}
}
