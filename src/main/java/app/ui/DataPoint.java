/*
 * One chart sample: a timestamp paired with a double value.
 */
package app.ui;

public final class DataPoint {
    public long timestamp;
    public double value;
}
