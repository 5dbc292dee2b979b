package app.ui;

/**
 * One row of the payment method list: the title and summary it shows, and the payment type
 * ("PC" wallet, "AC" card) that a tap sends to the payment dialog.
 */
public final class ConfigEntry {
    public final String name;
    public final String summary;
    public final String value;

    public ConfigEntry(String name, String summary, String value) {
        this.name = name;
        this.summary = summary;
        this.value = value;
    }
}
