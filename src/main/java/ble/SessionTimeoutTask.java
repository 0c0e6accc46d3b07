/*
 * Stops the plugin's scan when run, but only while the plugin's scanToken still equals the session
 * value captured at construction, so a timeout left over from an earlier scan does nothing.
 */
package ble;

public final class SessionTimeoutTask implements Runnable {
    public final long session;
    public final ThermalPrinterPlugin connection;

    public SessionTimeoutTask(long session, ThermalPrinterPlugin connection) {
        this.session = session;
        this.connection = connection;
    }

    @Override
    public final void run() {
        ThermalPrinterPlugin thermalPrinterPlugin = this.connection;
        if (this.session == thermalPrinterPlugin.scanToken) {
            thermalPrinterPlugin.stopScanning();
        }
    }
}
