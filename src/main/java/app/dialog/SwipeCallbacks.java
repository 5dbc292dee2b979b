package app.dialog;

/**
 * Holder of the object that a helper calls back into. Kind 0: the GattConnection that found the
 * serial service. Kind 25: the SensorsFragment whose rows SwipeDismissTouchListener removes.
 */
public final class SwipeCallbacks {
    public final int kind;
    public final Object owner;

    public SwipeCallbacks(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
