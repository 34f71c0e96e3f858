/*
 * Observable holder for the latest result code and Bundle, which observers read back after being
 * notified.
 */
package app.access;

import android.os.Bundle;

import java.util.Observable;

public class ResultNotifier extends Observable {
    Bundle resultBundle;
    int resultCode;

    public Bundle getBundle() {
        return resultBundle;
    }

    public int getCode() {
        return resultCode;
    }

    /**
     * Stores both values before notifying, because notifyObservers passes no argument and
     * observers read them through the getters. setChanged is needed first, since notifyObservers
     * does nothing while the changed flag is clear.
     */
    public void setResultAndNotify(int resultCode, Bundle resultBundle) {
        this.resultCode = resultCode;
        this.resultBundle = resultBundle;
        setChanged();
        notifyObservers();
    }
}
