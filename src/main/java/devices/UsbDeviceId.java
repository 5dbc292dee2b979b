package devices;

/**
 * A known USB serial chip: vendor ID, product ID and display name.
 */
public final class UsbDeviceId {
    public final int vendorId;
    public final int productId;
    public final String name;

    public UsbDeviceId(int vendorId, int productId, String name) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.name = name;
    }
}
