/*
 * When run, calls the holder's failure listener, if one is set, with the task's exception. The
 * listener is read and called under the holder's lock.
 */
package tasks;

final class FailureDispatcher implements Runnable {

	final FailureListenerHolder owner;
	final Task task;

	FailureDispatcher(final FailureListenerHolder owner, final Task task) {
		this.owner = owner;
		this.task = task;
	}

	public final void run() {
		synchronized(FailureListenerHolder.getLock(owner)) {
			if(FailureListenerHolder.getListener(owner) != null) {
				FailureListenerHolder.getListener(owner).onFailure(task.getException());
			}
		}
	}
}
