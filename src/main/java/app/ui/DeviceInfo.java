package app.ui;

/**
 * One element of the ECU's lists (sensor, chart or freeze-frame value); fields start as null, false
 * or zero.
 */
public final class DeviceInfo {
    public String address;
    public boolean connected;
    public String deviceType;
    public String label;
    public int signalStrength;
    public String uuid;
}
