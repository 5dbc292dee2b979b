/*
 * Holds one immutable name and value used to build request URLs.
 */
package app.ui;

public final class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
