/*
 * Remote call that the task API runs for startSmsRetriever. Given the connected service client and
 * the task source, it asks the service to start retrieval with a ResultCallback that completes
 * that task.
 */
package sms.retriever;

import tasks.TaskSource;
import client.ApiCallClient;
import remote.RemoteCall;

public final class RetrieveRemoteCall implements RemoteCall
{
    public final SmsRetrieverClient client;

    public RetrieveRemoteCall(SmsRetrieverClient client)
    {
        this.client = client;
    }

    @Override
    public final void accept(Object arg, Object val)
    {
        SmsRetrieverClient smsRetrieverClient = client;
        // arg must be a ServiceClient and val a TaskSource; any other type fails with
        // ClassCastException.
        ApiCallClient serviceClient = (ServiceClient) arg;
        TaskSource taskSource = (TaskSource) val;
        ((SmsRetrieverService) serviceClient.getService()).retrieve(new ResultCallback(smsRetrieverClient, taskSource));
    }
}
