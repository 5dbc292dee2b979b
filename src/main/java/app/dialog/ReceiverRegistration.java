package app.dialog;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.fragment.app.g1_2;
import androidx.fragment.app.h1_2;

import app.signal.EffectSignal;

import java.util.HashSet;

/**
 * Each method assumes one constructor form: register and unregister need a WindowDelegate owner,
 * while release and matchesState need a g1_2 receiver.
 */
public abstract class ReceiverRegistration {

    public Object receiver;
    public final Object owner;

    public ReceiverRegistration(WindowDelegate activity) {
        this.owner = activity;
    }

    public ReceiverRegistration(g1_2 manager, EffectSignal listener) {
        receiver = manager;
        owner = listener;
    }

    public abstract IntentFilter createFilter();

    public abstract void handle();

    public abstract int getType();

    public final void unregister() {
        BroadcastReceiver broadcastReceiver = (BroadcastReceiver) receiver;
        if (broadcastReceiver != null) {
            try {
                ((WindowDelegate) owner).context.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException unused) {
            }
            receiver = null;
        }
    }

    public final void release() {
        g1_2 manager = ((g1_2) receiver);
        EffectSignal listener = (EffectSignal) owner;
        HashSet set = manager.e;
        // b() runs only when this removal empties the set; an absent listener changes nothing.
        if (set.remove(listener) && set.isEmpty()) {
            manager.b();
        }
    }

    public final boolean matchesState() {
        int currentState = h1_2.c(((g1_2) receiver).c.G);
        int requiredState = ((g1_2) receiver).a;
        // States match when equal or when neither is 2, so 1 and 3 match but 2 and 3 do not.
        return currentState == requiredState || (currentState != 2 && requiredState != 2);
    }

    public final void register() {
        // This nulls receiver, so every register call builds a fresh EventReceiver and never
        // double-registers the old one.
        unregister();
        IntentFilter filter = createFilter();
        // A null or action-less filter leaves nothing registered.
        if (filter != null && filter.countActions() != 0) {
            if (receiver == null) {
                receiver = new EventReceiver(0, this);
            }
            ((WindowDelegate) owner).context.registerReceiver((BroadcastReceiver) receiver, filter);
        }
    }
}
