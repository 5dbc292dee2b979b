package app.dialog;

/**
 * A pair used in two shapes: kind 6 is a Bluetooth connection mode option (first = label, second =
 * key such as "INSECURE_SPP"), kind 7 is the binding of a connection_mode_element row (first = root
 * ConstraintLayout, second = the name TextView). Each caller knows its shape, so kind is not kept.
 * view is second.
 */
public final class ConnectionOption {
    public final Object first;
    public final Object second, view;

    public ConnectionOption(Object first, int kind, Object second) {
        this.first = first;
        this.second = this.view = second;
    }
}
