package app.ui;

/**
 * Mutable holder for one listed device; fields start as null, false or zero.
 */
public final class DeviceInfo {
    public String address;
    public boolean connected;
    public String deviceType;
    public String label;
    public int signalStrength;
    public String uuid;
}
