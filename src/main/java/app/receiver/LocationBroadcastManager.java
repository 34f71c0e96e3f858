package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import l4.p_2;

/**
 * A base class to manage broadcast listeners.
 */
public abstract class LocationBroadcastManager {
    /**
     * Current Context.
     */
    private final Context context;

    /**
     * Intent filter to specify the valid intents.
     */
    private final IntentFilter filter;

    /**
     * Registered BroadcastReceivers.
     */
    private BroadcastReceiverAdapter receiver = null;

    /**
     * Subscribed Listeners.
     */
    protected final Set listeners = new HashSet();

    /**
     * Enable flag to indicate whether this manager is enabled.
     */
    private volatile boolean enabled = false;

    /**
     * The dispatcher instance.
     */
    protected final l4.a_2 dispatcher;

    /**
     * Creates the LocationBroadcastManager instance.
     *
     * @param dispatcher the dispatcher instance.
     * @param filter the intent filter to specify the valid intents.
     */
    protected LocationBroadcastManager(l4.a_2 dispatcher, IntentFilter filter,
        Context context) {
        this.dispatcher = dispatcher;
        this.filter = filter;
        this.context = p_2.a(context);
    }

    /**
     * Calculates the condition whether the broadcast listener is required and
     * registers and unregisters the listener accordingly.
     */
    private final void updateRegistration() {
        // The receiver is needed while the manager is enabled or has any listener; the null check
        // keeps it from being registered twice.
        if ((enabled || !listeners.isEmpty()) && receiver == null) {
            receiver = new BroadcastReceiverAdapter(this, null);
            context.registerReceiver(receiver, filter);
        }
        // Unregisters only once both reasons are gone, and clears the field so a later enable
        // registers afresh.
        if (!enabled && listeners.isEmpty() && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The callback method of registered BroadcastReceivers. Must be implemented
     * by extending class.
     *
     * @param context The current Context in which the receiver is running.
     * @param intent The current Intent being received.
     */
    protected abstract void onReceive(Context context, Intent intent);

    /**
     * Enables or disabled this specific manager.
     *
     * @param value the boolean flag for enabling or disabling this manager.
     */
    public final synchronized void setEnabled(boolean value) {
        enabled = value;
        updateRegistration();
    }

    /**
     * Notifies all registered listeners.
     *
     * @param event the event to pass to the listeners.
     */
    @SuppressWarnings("unchecked")
    public final synchronized void notifyListeners(Object event) {
        // Iterates over a copy so a listener may subscribe or unsubscribe inside onEvent without a
        // ConcurrentModificationException.
        for (Iterator i = new HashSet(listeners).iterator(); i.hasNext();) {
            Listener listener = (Listener)i.next();
            listener.onEvent(event);
        }
    }

    /**
     * Returns whether one or more BroadcastReceivers are currently registered.
     *
     * @return boolean is broadcast listener registered
     */
    public final synchronized boolean isRegistered() {
        return receiver != null;
    }
}
