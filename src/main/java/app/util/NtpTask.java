/*
 * AsyncTask that configures and initializes NtpClock off the main thread with a fixed host and
 * timeout and with logging off. An IOException is printed and swallowed, so the task always ends
 * with a null result and success shows only through NtpClock's own state.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

public class NtpTask extends AsyncTask<Void, Void, Void>
{
    private Context context;

    public NtpTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... arg0)
    {
        try
        {
            NtpClock.getInstance()
                    .withContext(context)
                    .withHost("time.google.com")
                    .withLogging(false)
                    .withTimeout(31428)
                    .initialize();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

}
