/*
 * When run, reads the holder's complete listener under the holder's lock and calls it with the
 * task. If no listener is set, the run does nothing.
 */
package tasks;

final class CompleteDispatcher implements Runnable {

	final CompleteListenerHolder owner;
	final Task task;

	CompleteDispatcher(CompleteListenerHolder owner, Task holder) {
		this.owner = owner;
		this.task = holder;
	}

	public final void run() {
		synchronized(CompleteListenerHolder.getLock(owner)) {
			if(CompleteListenerHolder.getListener(owner) != null) {
				CompleteListenerHolder.getListener(owner).onComplete(task);
			}
		}
	}
}
