/*
 * One diagnostic code's number, description and which lists reported it.
 */
package app.ui;

public final class DtcItem {
    public int     code;
    public String  description;
    public boolean current;
    public boolean history;
    public boolean pending;
    public boolean freeze;
}
