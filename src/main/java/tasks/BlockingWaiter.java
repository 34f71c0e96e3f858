/*
 * A one-shot waiter: await blocks until either callback counts the latch down once. The result and
 * exception are ignored, so callers read them from the task afterwards.
 */
package tasks;

import java.util.concurrent.CountDownLatch;

final class BlockingWaiter implements OnResultListener {

	private final CountDownLatch latch = new CountDownLatch(1);

	BlockingWaiter() {
	}

	public final void await() throws InterruptedException {
		latch.await();
	}

	@Override
	public final void onSuccess(Object result) {
		latch.countDown();
	}

	@Override
	public final void onFailure(final Exception exception) {
		latch.countDown();
	}
}
