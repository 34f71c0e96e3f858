/*
 * Binder callback that completes a task with the Status the retriever service reports, by passing
 * both to TaskResults.setResult.
 */
package sms.retriever;

import com.google.android.gms.common.api.Status;

import tasks.TaskSource;
import remote.TaskResults;

final class ResultCallback extends StatusCallbackBase
{
    final TaskSource taskSource;

    ResultCallback(SmsRetrieverClient client, TaskSource taskSource)
    {
        super();
        this.taskSource = taskSource;
    }

    @Override
    public final void onResult(Status status)
    {
        TaskResults.setResult(status, taskSource);
    }
}
