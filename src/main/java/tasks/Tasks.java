/*
 * Static helpers around Task. await blocks the caller until a task finishes, then returns its
 * result or throws ExecutionException. forResult and forException build tasks that are already
 * complete, so listeners added to them are dispatched at once.
 */
package tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import l4.Preconditions;

public final class Tasks {

	public static <ResultT> ResultT await(Task<ResultT> task) throws InterruptedException, ExecutionException {
		Preconditions.checkNotNull(task, "Task must not be null");

		if(task.isComplete()) {
			return (ResultT)Tasks.getResultOrThrow(task);
		} else {
			// The waiter's callbacks run directly on the thread that completes the task, so the
			// latch is released without depending on the calling thread.
			BlockingWaiter waiter = new BlockingWaiter();
			// If the task completes between the isComplete check and this call, TaskImpl still
			// dispatches when a listener is added to a completed task, so the waiter is not left
			// without a callback.
			Tasks.addWaiter(task, waiter);
			waiter.await();
			return (ResultT)Tasks.getResultOrThrow(task);
		}
	}

	public static Task forException(final Exception exception) {
		TaskImpl task = new TaskImpl();
		task.setException(exception);
		return task;
	}

	public static Task forResult(final Object result) {
		TaskImpl taskImpl = new TaskImpl();
		taskImpl.setResult(result);
		return taskImpl;
	}


	private static Object getResultOrThrow(final Task task) throws ExecutionException {
		// A failed task's exception is wrapped in ExecutionException; callers pass only completed
		// tasks here.
		if(!task.isSuccessful()) {
			throw new ExecutionException(task.getException());
		}

		return task.getResult();
	}

	private static void addWaiter(final Task task, final OnResultListener waiter) {
		Executor executor = new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		};
		// Both listeners are registered so that the latch is released whether the task succeeds or
		// fails.
		task.addOnSuccessListener(executor, waiter);
		task.addOnFailureListener(executor, waiter);
	}

}
