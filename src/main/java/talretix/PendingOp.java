package talretix;

/**
 * Names the path that BluetoothSerial's write and cancel take: 0 GATT write, 1 GATT close, 2 socket
 * write, 3 socket close.
 */
public final class PendingOp {
    public final int kind;

    public PendingOp(BluetoothSerial owner, int kind) {
        this.kind = kind;
    }
}
