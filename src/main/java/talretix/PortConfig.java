package talretix;

/**
 * One adapter in a device list. For Bluetooth, deviceClass is the major device class and deviceType
 * the device type (1 classic, 2 LE, 3 dual); for USB, they are the vendor and product IDs, also read
 * as vendorId and productId (kind is deviceType too). Two entries are equal when their addresses
 * are, so a device found twice is listed once.
 */
public final class PortConfig {
    public String name;
    public final String address;
    public final int deviceClass, vendorId;
    public final int deviceType, productId, kind;

    public PortConfig(String name, String address, int deviceClass, int deviceType) {
        this.name = name;
        this.address = address;
        this.deviceClass = this.vendorId = deviceClass;
        this.deviceType = this.productId = this.kind = deviceType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PortConfig && java.util.Objects.equals(address, ((PortConfig) other).address);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(address);
    }
}
