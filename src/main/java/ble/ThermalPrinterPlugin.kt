/*
 * Serves the "thermal_printer" Flutter method channel: printer discovery, connection, raw byte
 * writes and disconnect, over classic RFCOMM ("spp") or BLE GATT. Each outstanding scan, connect
 * or GATT write parks its Flutter Result in a field until a callback, a main-thread timeout or
 * cancelPending answers it and clears the field. Calls made without Bluetooth permission are held
 * while the system dialog is shown and replayed from onRequestPermissionsResult. Blocking socket
 * connect and socket writes run on one background thread, and their answers are posted back to the
 * main thread.
 */
package ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import java.util.UUID
import java.util.concurrent.Executors

class ThermalPrinterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
  lateinit var channel: io.flutter.plugin.common.MethodChannel
  private lateinit var context: Context
  private var activity: Activity? = null
  private var activityBinding: ActivityPluginBinding? = null
  /**
   * The single call held while the permission dialog is open; a non-null pendingResult makes other
   * calls fail with "busy".
   */
  private var pendingCall: MethodCall? = null
  private var pendingResult: io.flutter.plugin.common.MethodChannel.Result? = null
  @JvmField var gatt: BluetoothGatt? = null
  @JvmField var socket: BluetoothSocket? = null
  @JvmField var writeCharacteristic: BluetoothGattCharacteristic? = null
  /**
   * Each of these three fields holds one in-flight Result; the timeouts compare by identity so a
   * stale timer never answers a newer call.
   */
  @JvmField var connectResult: io.flutter.plugin.common.MethodChannel.Result? = null
  @JvmField var writeResult: io.flutter.plugin.common.MethodChannel.Result? = null
  @JvmField var scanResult: io.flutter.plugin.common.MethodChannel.Result? = null
  private var leScanner: BluetoothLeScanner? = null
  @JvmField var writeWithResponse = true
  @JvmField var serviceUuid = ""
  @JvmField var writeCharacteristicUuid = ""
  @JvmField var notifyCharacteristicUuid: String? = null
  /**
   * Raised by every scan start and every stopScanning, so an earlier scan's delayed stop finds a
   * mismatch. Example: a scan starts with token 1, disconnect stops it (2), a new scan takes 3;
   * the first timer compares 3 with 1 and does nothing.
   */
  @JvmField var scanToken = 0L
  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  /**
   * One thread, so socket connects and writes run in the order they were submitted.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Keeps insertion order, and its values are returned as the discover result list.
   */
  @JvmField val scanResults = LinkedHashMap<String, Any?>()
  private val scanCallback = ScanEventCallback(this)
  private val gattCallback = GattEventCallback(this)

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = io.flutter.plugin.common.MethodChannel(binding.binaryMessenger, "thermal_printer")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: io.flutter.plugin.common.MethodChannel.Result) {
    // "disconnect" skips the permission check so it can still release resources.
    if (call.method != "disconnect" && !hasBluetoothPermission()) {
      val current = activity
      if (current == null) {
        result.error("permission_denied", "Activity required for Bluetooth permission", null)
        return
      }
      if (pendingResult != null) {
        result.error("busy", "Permission request active", null)
        return
      }
      pendingCall = call
      pendingResult = result
      // 4811 is the request code that onRequestPermissionsResult matches.
      current.requestPermissions(permissions(), 4811)
      return
    }
    try {
      when (call.method) {
        "discover" -> {
          if (!getBluetoothAdapter().isEnabled) return result.error("bluetooth_off", "Bluetooth is off", null)
          if (call.argument<String>("transport") == "spp") {
            // For "spp", bonded devices are returned at once without scanning, with a fallback
            // name when the device name is null.
            result.success(getBluetoothAdapter().bondedDevices.map { mapOf("id" to it.address, "name" to (it.name ?: "Bluetooth printer")) })
            return
          }
          // Only one BLE scan at a time; its Result is answered by stopScanning.
          if (scanResult != null) return result.error("busy", "Scan active", null)
          scanResults.clear()
          scanResult = result
          leScanner = getBluetoothAdapter().bluetoothLeScanner
          leScanner?.startScan(scanCallback)
          val token = ++scanToken
          // After 4 seconds this stops the scan only if no later stop or scan has changed the
          // token.
          mainHandler.postDelayed({ if (scanToken == token) stopScanning() }, 4000)
        }

        "connect" -> {
          // Any earlier GATT or socket link is torn down first, and a connect or GATT write still
          // waiting on it is failed, even if the arguments below turn out invalid; a missing id
          // throws and is answered as "bluetooth_error".
          connectResult?.error("disconnected", "Connection cancelled", null); connectResult = null
          writeResult?.error("disconnected", "Write cancelled; outcome unknown", null); writeResult = null
          closeConnection()
          val id = call.argument<String>("id")!!
          if (!getBluetoothAdapter().isEnabled) return result.error("bluetooth_off", "Bluetooth is off", null)
          if (call.argument<String>("transport") == "spp") {
            val sppSocket = getBluetoothAdapter().getRemoteDevice(id)
              .createRfcommSocketToServiceRecord(UUID.fromString(call.argument<String>("sppUuid")))
            socket = sppSocket
            // connect() blocks, so it runs on the executor; the answer echoes the caller's "name"
            // argument.
            executor.execute {
              try {
                sppSocket.connect()
                mainHandler.post { if (socket === sppSocket) result.success(mapOf("transport" to "spp", "name" to call.argument<String>("name"))) else result.error("disconnected", "Connection cancelled", null) }
              } catch (error: Exception) {
                mainHandler.post { if (socket === sppSocket) closeConnection(); result.error("connect_failed", error.message, null) }
              }
            }
            return
          }
          // Absent UUIDs become empty strings; writeWithResponse defaults to true.
          serviceUuid = call.argument<String>("serviceUuid") ?: ""
          writeCharacteristicUuid = call.argument<String>("writeCharacteristicUuid") ?: ""
          notifyCharacteristicUuid = call.argument<String>("notifyCharacteristicUuid")
          writeWithResponse = call.argument<Boolean>("writeWithResponse") ?: true
          connectResult = result
          gatt = getBluetoothAdapter().getRemoteDevice(id)
            .connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
          // If nothing has answered this connect within 12 seconds, it fails with
          // "connect_timeout" and disconnects the GATT.
          mainHandler.postDelayed({ if (connectResult === result) { connectResult = null; result.error("connect_timeout", "BLE service discovery timed out", null); gatt?.disconnect() } }, 12000)
        }

        "write" -> {
          // The arguments must be a raw ByteArray; anything else throws and is answered as
          // "bluetooth_error".
          val bytes = call.arguments as ByteArray
          val out = socket?.outputStream
          // An open socket takes priority over the GATT path.
          if (out != null) {
            executor.execute {
              try {
                out.write(bytes)
                out.flush()
                mainHandler.post { result.success(null) }
              } catch (error: Exception) {
                mainHandler.post { result.error("write_failed", error.message, null) }
              }
            }
            return
          }
          val characteristic = writeCharacteristic
          val activeGatt = gatt
          if (characteristic == null || activeGatt == null) return result.error("disconnected", "Not connected", null)
          // GATT allows only one outstanding write here; a second one fails with "busy".
          if (writeResult != null) return result.error("busy", "Write active", null)
          characteristic.writeType = if (writeWithResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
          characteristic.value = bytes
          writeResult = result
          // A false return means the request was never queued, so writeResult is cleared to keep
          // later writes from being seen as busy.
          if (!activeGatt.writeCharacteristic(characteristic)) {
            writeResult = null
            result.error("write_failed", "GATT rejected write", null)
            return
          }
          // After 10 seconds without a callback the write's outcome is unknown, so the call fails
          // and the connection is closed.
          mainHandler.postDelayed({ if (writeResult === result) { writeResult = null; result.error("write_timeout", "Write callback timed out; outcome unknown", null); closeConnection() } }, 10000)
        }

        "disconnect" -> { cancelPending(); result.success(null) }
        else -> result.notImplemented()
      }
    } catch (error: Exception) {
      // Exceptions thrown on the main thread, such as a missing adapter or a bad argument, become
      // "bluetooth_error".
      result.error("bluetooth_error", error.message, null)
    }
  }

  /**
   * Order matters: the scan is answered with what it has gathered, then pending connect and write
   * calls are failed, and only then is the link closed.
   */
  internal fun cancelPending() {
    stopScanning()
    connectResult?.error("disconnected", "Connection cancelled", null); connectResult = null
    writeResult?.error("disconnected", "Write cancelled; outcome unknown", null); writeResult = null
    closeConnection()
  }

  /**
   * The token bump cancels any pending 4-second stop; with no scan active, the rest does nothing.
   */
  fun stopScanning() {
    scanToken += 1
    leScanner?.stopScan(scanCallback)
    leScanner = null
    scanResult?.success(scanResults.values.toList())
    scanResult = null
  }

  /**
   * The gatt field is cleared before disconnect and close; no parked Result is answered here.
   */
  fun closeConnection() {
    writeCharacteristic = null
    val activeGatt = gatt
    gatt = null
    activeGatt?.disconnect()
    activeGatt?.close()
    try {
      socket?.close()
    } catch (ignored: Exception) {
    }
    socket = null
  }

  /**
   * A null adapter throws, which onMethodCall turns into "bluetooth_error".
   */
  private fun getBluetoothAdapter(): BluetoothAdapter =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
      ?: throw IllegalStateException("Bluetooth unavailable")

  /**
   * API 31 and later need the scan and connect permissions; older releases need fine location.
   */
  private fun permissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

  private fun hasBluetoothPermission(): Boolean {
    if (Build.VERSION.SDK_INT < 31) {
      return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    return permissions().all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    activity = binding.activity
    binding.addRequestPermissionsResultListener(this)
  }
  override fun onDetachedFromActivityForConfigChanges() = detachActivity()
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)
  override fun onDetachedFromActivity() = detachActivity()
  /**
   * A call still waiting on the permission dialog is failed, since its answer could not reach the
   * detached activity.
   */
  private fun detachActivity() {
    activityBinding?.removeRequestPermissionsResultListener(this)
    activityBinding = null
    activity = null
    pendingResult?.error("activity_detached", "Activity detached", null)
    pendingResult = null
    pendingCall = null
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
    // Other request codes return false, leaving them to other listeners.
    if (requestCode != 4811) return false
    val result = pendingResult
    val call = pendingCall
    pendingResult = null
    pendingCall = null
    // The fields are cleared before the replay; once permission is granted the replayed call
    // passes the check and runs normally.
    if (hasBluetoothPermission() && result != null && call != null) onMethodCall(call, result)
    else result?.error("permission_denied", "Bluetooth permission denied", null)
    return true
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Pending results are answered before the channel handler is removed; shutdownNow interrupts
    // any running socket task.
    cancelPending()
    channel.setMethodCallHandler(null)
    executor.shutdownNow()
  }
}
