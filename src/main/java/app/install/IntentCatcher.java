/*
 * Passes an intent sent to this sender to a waiting thread: it stores the intent in results[0] and
 * counts the latch down, so a thread blocked on await can read it.
 */
package app.install;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;

public final class IntentCatcher extends IntentSenderStub {
	public final Intent[] results;
	public final CountDownLatch latch;

	public IntentCatcher(Intent[] resultContainer, CountDownLatch latch) {
		this.results = resultContainer;
		this.latch = latch;
	}

	@Override
	public final void onIntent(Intent intent) {
		results[0] = intent;
		latch.countDown();
	}
}
