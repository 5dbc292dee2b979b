package app.ui;

/**
 * One row of the connection type dialog: its icon, its label and the key ("BT", "WIFI", "USB")
 * that a tap passes to the callback.
 */
public final class ConnectionItem {
    public final int iconRes;
    public final String title;
    public final String key;

    public ConnectionItem(int iconRes, String title, String key) {
        this.iconRes = iconRes;
        this.title = title;
        this.key = key;
    }
}
