/*
 * Stops the plugin's scan when run, but only while the plugin's scanToken still equals the session
 * value captured at construction, so a timeout left over from an earlier scan does nothing.
 */
package ble;

public final class SessionTimeoutTask implements Runnable {
    public final long session;
    public final ThermalPrinterPlugin plugin;

    public SessionTimeoutTask(long session, ThermalPrinterPlugin plugin) {
        this.session = session;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        if (this.session == plugin.scanToken) {
            plugin.stopScanning();
        }
    }
}
