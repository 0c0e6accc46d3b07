/*
 * Runs a blocking Bluetooth socket connect and hands the outcome back through the plugin's main
 * handler to answer the pending method call. The constructor that takes the socket first builds
 * the connecting task. The constructor that takes the plugin first builds the reporting task,
 * which the connecting task posts on success. A connect failure is posted as a FailureNotifyTask
 * in its connect_failed mode instead.
 */
package ble;

import io.flutter.plugin.common.MethodCall;

import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

// Mode 0 connects the socket, mode 1 reports the outcome of that connection.
public final class SocketConnectTask implements Runnable {
    public final int mode;
    public final ThermalPrinterPlugin plugin;
    public final BluetoothSocket socket;
    public final MethodChannel.Result callback;
    public final MethodCall settings;

    /**
     * Builds the reporting task (mode 1), which the connecting task posts to the main handler once
     * connect() returns.
     */
    public SocketConnectTask(ThermalPrinterPlugin plugin, BluetoothSocket socket, MethodChannel.Result callback, MethodCall settings) {
        this.mode = 1;
        this.plugin = plugin;
        this.socket = socket;
        this.callback = callback;
        this.settings = settings;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Handler handler = plugin.mainHandler;
                try {
                    this.socket.connect();
                    // Report the result through the main handler
                    handler.post(new SocketConnectTask(plugin, this.socket, this.callback, this.settings));
                    break;
                } catch (Exception e) {
                    handler.post(new FailureNotifyTask(this.callback, e, 0));
                    break;
                }
            default:
                // Succeeds only if the plugin still holds this same socket; if the socket was
                // replaced or cleared during the connect, the caller gets a disconnected error
                // instead.
                if (this.plugin.socket == this.socket) {
                    Integer num = this.settings.argument("packetSize");
                    // Replies with the caller's packetSize argument, or 20 when none was given;
                    // for example, a call without packetSize is answered with 20.
                    this.callback.success(Integer.valueOf(num != null ? num.intValue() : 20));
                } else {
                    this.callback.error("disconnected", "Connection cancelled", null);
                    break;
                }
                break;
        }
    }

    /**
     * Builds the connecting task (mode 0); its run blocks inside BluetoothSocket.connect() until
     * the link is up or fails.
     */
    public SocketConnectTask(BluetoothSocket socket, ThermalPrinterPlugin plugin, MethodChannel.Result callback, MethodCall settings) {
        this.mode = 0;
        this.socket = socket;
        this.plugin = plugin;
        this.callback = callback;
        this.settings = settings;
    }
}
