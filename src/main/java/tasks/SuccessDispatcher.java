/*
 * When run, calls the holder's success listener, if one is set, with task.getResult() under the
 * holder's lock. TaskImpl.getResult throws for a failed or unfinished task.
 */
package tasks;

final class SuccessDispatcher implements Runnable {

	final SuccessListenerHolder owner;
	final Task task;

	SuccessDispatcher(SuccessListenerHolder holder, Task task) {
		this.owner = holder;
		this.task = task;
	}

	public final void run() {
		synchronized(SuccessListenerHolder.getLock(this.owner)) {
			if(SuccessListenerHolder.getListener(this.owner) != null) {
				SuccessListenerHolder.getListener(this.owner).onSuccess(this.task.getResult());
			}
		}
	}
}
