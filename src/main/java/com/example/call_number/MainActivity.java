/*
 * The app's only activity. configureFlutterEngine answers the app channel and the
 * notification-permission channel with PluginMethodHandler, and adds the thermal printer plugin.
 */
package com.example.call_number;

import app.channel.PluginMethodHandler;

import ble.ThermalPrinterPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(messenger, "com.example.call_number/app")
                .setMethodCallHandler(new PluginMethodHandler(this, 0));
        new MethodChannel(messenger, "com.example.call_number/notifications")
                .setMethodCallHandler(new PluginMethodHandler(this, 1));
        flutterEngine.getPlugins().add(new ThermalPrinterPlugin());
    }
}
