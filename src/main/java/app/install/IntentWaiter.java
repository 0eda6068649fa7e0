/*
 * Receives an intent sent to this sender and keeps it in results[0], then releases the latch so a
 * thread blocked on await can read the stored intent.
 */
package app.install;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;

public final class IntentWaiter extends IntentSenderStub {
	public final Intent[] results;
	public final CountDownLatch latch;

	public IntentWaiter(Intent[] resultContainer, CountDownLatch latch) {
		this.results = resultContainer;
		this.latch = latch;
	}

	@Override
	public final void onIntent(Intent intent) {
		results[0] = intent;
		latch.countDown();
	}
}
