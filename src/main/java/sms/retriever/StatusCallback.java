/*
 * Binder interface that receives a single Status result.
 */
package sms.retriever;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface StatusCallback extends IInterface
{
    void onResult(Status status);
}
