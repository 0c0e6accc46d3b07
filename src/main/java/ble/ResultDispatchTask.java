/*
 * Packs four untyped arguments and a mode into one Runnable, so that several deferred actions
 * share a class. Mode 0 writes bytes to a stream and posts success or write_failed to the plugin's
 * main handler. Mode 1 hands a call's code, result data and metadata to a sink. Mode 2 forwards a
 * completed camera capture, and any other mode a failed capture, to the wrapped capture callback.
 * Each branch casts its arguments, so a caller passing types that don't match the mode gets a
 * ClassCastException at run time.
 */
package ble;

import dispatch.SuccessNotifyTask;

import requests.CallInfo;

import io.flutter.plugin.common.MethodChannel;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import camera.capture.CaptureWrapper;

import results.ResultData;
import results.ResultMeta;
import results.ResultSink;

import java.io.OutputStream;

public final class ResultDispatchTask implements Runnable {
    /**
     * Chooses the branch in run and, with it, how first to fourth are cast.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ResultDispatchTask(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // In mode 0, first is the stream, second the payload, third the plugin and fourth
                // the reply.
                OutputStream stream = (OutputStream) this.first;
                byte[] bytes = (byte[]) this.second;
                ThermalPrinterPlugin plugin = (ThermalPrinterPlugin) this.third;
                Handler handler = plugin.mainHandler;
                MethodChannel.Result reply = (MethodChannel.Result) this.fourth;
                try {
                    stream.write(bytes);
                    // The flush comes before success is posted, so success is only reported once
                    // buffered bytes have been pushed to the stream.
                    stream.flush();
                    // Success
                    handler.post(new SuccessNotifyTask(9, reply));
                } catch (Exception e) {
                    // FailureNotifyTask mode 1 answers with the write_failed code and the
                    // exception's message.
                    handler.post(new FailureNotifyTask(reply, e, 1));
                }
                break;
            case 1:
                CallInfo callInfo = (CallInfo) this.first;
                ResultData data = (ResultData) this.third;
                ResultMeta meta = (ResultMeta) this.fourth;
                // The sink gets the numeric code taken from CallInfo, not the CallInfo object
                // itself.
                ((ResultSink) this.second).deliver(callInfo.code, data, meta);
                break;
            case 2:
                CaptureWrapper wrapper = (CaptureWrapper) this.first;
                CameraCaptureSession session = (CameraCaptureSession) this.second;
                CaptureRequest request = (CaptureRequest) this.third;
                TotalCaptureResult result = (TotalCaptureResult) this.fourth;
                wrapper.callback.onCaptureCompleted(session, request, result);
                break;
            default:
                CaptureWrapper failedWrapper = (CaptureWrapper) this.first;
                CameraCaptureSession failedSession = (CameraCaptureSession) this.second;
                CaptureRequest failedRequest = (CaptureRequest) this.third;
                CaptureFailure failure = (CaptureFailure) this.fourth;
                failedWrapper.callback.onCaptureFailed(failedSession, failedRequest, failure);
                break;
        }
    }
}
