package talretix;

/**
 * The side of BluetoothSerial that GattConnection reports to.
 */
public interface ConnectionBackend {
}
