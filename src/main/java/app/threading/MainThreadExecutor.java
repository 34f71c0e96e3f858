/*
 * Runs each submitted task by posting it to a Handler built on the given looper, so the task runs
 * on that looper's thread instead of the caller's.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import app.ipc.LooperHandler;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor(Looper uiLooper) {
        handler = new LooperHandler(uiLooper);
    }

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
