/*
 * Holds one task's completion state, guarded by lock, plus a queue of listener holders. Each
 * completion method sets the state under the lock and dispatches the queue afterwards, outside the
 * lock. Each add method queues the holder and dispatches at once if the task is already complete,
 * so the queue is dispatched whether a listener arrives before or after completion.
 */
package tasks;

import java.util.concurrent.Executor;

import l4.Preconditions;

final class TaskImpl<ResultT> extends Task<ResultT> {

	private final Object lock = new Object();
	private final ListenerQueue listeners = new ListenerQueue();

	/**
	 * These instance variables are guarded by lock.
	 */
	private boolean complete;
	private Object result;
	private Exception exception;

	/**
	 * Guards getResult so the result cannot be read before completion; the check goes through
	 * Preconditions.checkState with this message.
	 */
	private final void ensureComplete() {
		String message = "Task is not yet complete";
		Preconditions.checkState(this.complete, message);
	}

	private final void ensureNotComplete() {
		String message = "Task is already complete";
		Preconditions.checkState(!this.complete, message);
	}

	private final void dispatchIfComplete() {
		// Only the flag is read under the lock. Dispatching after releasing it keeps listener
		// callbacks, including those run inline by a direct executor, outside the task's lock.
		synchronized(this.lock) {
			if(!this.complete) {
				return;
			}
		}
		this.listeners.dispatch(this);
	}

	public final Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
		Executor executor = TaskExecutors.DEFAULT;
		this.listeners.add(new CompleteListenerHolder(executor, listener));
		dispatchIfComplete();

		return this;
	}


	public final Task<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
		this.listeners.add(new FailureListenerHolder(executor, listener));
		dispatchIfComplete();
		return this;
	}


	public final Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
		this.listeners.add(new SuccessListenerHolder(executor, listener));
		dispatchIfComplete();
		return this;
	}


	public final Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
		addOnSuccessListener(TaskExecutors.DEFAULT, listener);
		return this;
	}

	public final Exception getException() {
		synchronized(this.lock) {
			return this.exception;
		}
	}

	public final ResultT getResult() {
		synchronized(this.lock) {
			ensureComplete();
			Exception exp = this.exception;
			if(exp != null) {
				// A failed task rethrows its exception wrapped in TaskExecutionException instead
				// of returning a result.
				throw new TaskExecutionException(this.exception);
			}
			return (ResultT)this.result;
		}
	}


	public final boolean isComplete() {
		synchronized(this.lock) {
			return this.complete;
		}
	}


	public final boolean isSuccessful() {
		synchronized(this.lock) {
			// setException(null) leaves exception null, so such a task reports success and
			// getResult returns null.
			return this.complete && this.exception == null;
		}
	}

	public final void setException(Exception exception) {
		synchronized (this.lock) {
			// A second completion is rejected here; trySetException ignores it instead.
			ensureNotComplete();
			this.complete = true;
			this.exception = exception;
		}
		this.listeners.dispatch(this);
	}

	public final void setResult(Object result) {
		synchronized (this.lock) {
			ensureNotComplete();
			this.complete = true;
			this.result = result;
		}
		this.listeners.dispatch(this);
	}


	public final boolean trySetException(Exception exception) {
		synchronized (this.lock) {
			// A task that is already complete keeps its first outcome, and nothing is dispatched.
			if(this.complete) {
				return false;
			}
			this.complete = true;
			this.exception = exception;
		}
		this.listeners.dispatch(this);
		return true;
	}

	public final boolean trySetResult(Object result) {
		synchronized (this.lock) {
			if(this.complete) {
				return false;
			}
			this.complete = true;
			this.result = result;
		}
		this.listeners.dispatch(this);
		return true;
	}
}
