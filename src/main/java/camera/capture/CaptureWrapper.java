/*
 * Forwards completed and failed captures to the wrapped callback on an executor, through
 * ResultDispatchTask modes 2 and 3.
 */
package camera.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import ble.ResultDispatchTask;

import java.util.concurrent.Executor;

/**
 * Keeps a capture callback and an executor, and turns each completion or failure into a
 * ResultDispatchTask that carries this wrapper, so delivery happens on the executor.
 */
public final class CaptureWrapper extends CameraCaptureSession.CaptureCallback {

    /**
     * The callback the forwarded events are meant for; it is not called here.
     */
    public final CameraCaptureSession.CaptureCallback callback;
    /**
     * Runs every dispatch task, so it decides the thread and order of delivery.
     */
    public final Executor executor;

    public CaptureWrapper(CameraCaptureSession.CaptureCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        // The result object is passed along as received.
        executor.execute(new ResultDispatchTask(this, session, request, result, 2));
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // The CaptureFailure goes in the slot where a completion puts its result.
        executor.execute(new ResultDispatchTask(this, session, request, failure, 3));
    }
}
