/*
 * Runs each submitted runnable later on the main thread by posting it, in order, to a Handler
 * bound to the main looper.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {

	private final Handler handler = new Handler(Looper.getMainLooper());

	public MainThreadExecutor() {

	}

	public final void execute(final Runnable runnable) {
		this.handler.post(runnable);
	}
}
