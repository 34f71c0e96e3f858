/*
 * Activity-bound client. startSmsRetriever wraps a RetrieveRemoteCall in a TaskApiCall that
 * requires the SMS_RETRIEVE feature, executes it, and returns the resulting task.
 */
package sms.retriever;

import android.app.Activity;

import com.google.android.gms.common.api.internal.TaskApiCall;

import tasks.AppTask;

import api.ApiClientBase;

public final class SmsRetrieverClient extends ApiClientBase
{
    public SmsRetrieverClient(Activity activity)
    {
        super(activity);
    }

    @Override
    public final AppTask<Void> startSmsRetriever()
    {
        return execute(TaskApiCall.builder().run(new RetrieveRemoteCall(this)).setFeatures(SmsRetrieverFeatures.SMS_RETRIEVE).setMethodKey(1567).build());
    }
}
