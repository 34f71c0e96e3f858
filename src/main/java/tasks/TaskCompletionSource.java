/*
 * The producer side of a task. It owns one TaskImpl, hands it out through getTask and completes
 * it. setResult and setException go through TaskImpl's not-yet-complete check, while the try
 * variants return false instead when the task has already finished.
 */
package tasks;

public final class TaskCompletionSource {

	private final TaskImpl task = new TaskImpl();

	public final Task getTask() {
		return this.task;
	}

	public final void setException(Exception exception) {
		this.task.setException(exception);
	}

	public final void setResult(Object result) {
		this.task.setResult(result);
	}

	public final boolean trySetException(Exception exception) {
		return this.task.trySetException(exception);
	}

	public final boolean trySetResult(Object result) {
		return this.task.trySetResult(result);
	}

}
