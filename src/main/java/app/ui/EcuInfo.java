/*
 * Holds one ECU's protocol code, address and baud rate.
 */
package app.ui;

public final class EcuInfo {
    public int protocol;
    public int address;
    public int baudRate;
}
