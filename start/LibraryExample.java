/*
 * The library parts' example: calls each part on small input under Robolectric and prints what
 * comes back. README.md gives the command.
 */
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Looper;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import app.channel.SessionConfigFactory;
import app.media.MediaStore;
import app.media.ScanCompletionListener;
import app.media.ScanRequest;
import app.media.PendingScanResult;
import app.text.TextLayoutParams;

import ble.ResultDispatchTask;
import ble.ThermalPrinterPlugin;

import camera.capture.CaptureRequests;
import camera.capture.CaptureWrapper;
import camera.capture.ResumeContinuation;
import camera.capture.SessionResetAction;

import coroutine.ChannelClosed;
import coroutine.InvokeCoroutineKt;

import coroutines.context.AbstractContextElement;
import coroutines.context.CoroutineContextNode;
import coroutines.context.CoroutineKey;
import coroutines.context.EmptyContext;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.SurfaceCombination;
import androidx.camera.core.impl.SurfaceConfig;

import h4.z_2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

import mainthread.HandlerDispatcher;
import mainthread.MainHandlersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import requests.CallInfo;

import results.ResultData;
import results.ResultMeta;

/**
 * RobolectricTestRunner gives Android classes such as File cache directories, TextPaint and Looper
 * working behaviour on the JVM, so run() can build them; results only go to standard output, with
 * no assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * The key is handed to the superclass constructor as given, so two instances made with the
     * same key compete for one slot when combined.
     */
    private static final class Named extends AbstractContextElement {
        final String name;

        Named(CoroutineKey key, String name) {
            super(key);
            this.name = name;
        }

        /**
         * Returning the bare name makes string concatenation print an element as its name, so the
         * context line shows which elements remain.
         */
        @Override public String toString() {
            return name;
        }
    }

    @Test
    public void run() throws Exception {
        // A scanned photo that the pending result moves elsewhere.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // The boolean from createNewFile is ignored, so a file already left in the cache directory
        // is fine; the exists() check below starts from a file that is present.
        photo.createNewFile();
        MediaStore store = new MediaStore((scanned, path, mimeType, modified) -> path,
                path -> System.out.println("media: listener got " + path));
        // The pending result names a different path and type than the scanned file, and the
        // trailing 0 is the same value ScanRequest receives below.
        store.scan(RuntimeEnvironment.getApplication(), photo.getPath(), "image/jpeg", new PendingScanResult("/pictures/photo.jpg", "image/jpeg", 1700L), 0);
        // The completion callback is called by hand with a null second argument, so nothing waits
        // on a real media scan.
        new ScanCompletionListener(new ScanRequest(store, 0)).onScanCompleted(photo.getPath(), null);
        System.out.println("media: scanned file still there: " + photo.exists());

        // Two separate paints, configured alike.
        TextPaint first = new TextPaint();
        // Two distinct paint objects with equal settings let the equality check show whether
        // paints are compared by identity or by their values.
        TextPaint second = new TextPaint();
        first.setTextSize(14f);
        second.setTextSize(14f);
        TextLayoutParams params = new TextLayoutParams(first, TextDirectionHeuristics.LTR, 1, 0);
        TextLayoutParams same = new TextLayoutParams(second, TextDirectionHeuristics.LTR, 1, 0);
        // By Object's contract, equal objects must give equal hash codes, so "equal true, same
        // hash false" would break lookups in a HashMap.
        System.out.println("text: equal " + params.equals(same) + ", same hash " + (params.hashCode() == same.hashCode()) + ", " + params);

        // A session configuration and the two output sets.
        SessionConfiguration configuration = SessionConfigFactory.createSessionConfiguration(SessionConfiguration.SESSION_REGULAR, new ArrayList<>(), Runnable::run,
                new CameraCaptureSession.StateCallback() {
                    // Both callbacks are empty because the configuration is only built and its
                    // type read; no session is opened.
                    @Override public void onConfigured(CameraCaptureSession session) { }
                    @Override public void onConfigureFailed(CameraCaptureSession session) { }
                });
        // SESSION_REGULAR is 0 in the Android API, so a type passed through unchanged prints 0.
        System.out.println("camera: session type " + configuration.getSessionType());
        // Elements come back as Object and are cast, so any element that is not a
        // SurfaceCombination throws ClassCastException.
        for (Object set : CaptureRequests.buildOutputSets(SurfaceConfig.ConfigSize.PREVIEW, SurfaceConfig.ConfigSize.MAXIMUM)) {
            StringBuilder formats = new StringBuilder();
            // Each type follows a space, so a set of two outputs prints as "output set" plus two
            // space-separated type names.
            for (SurfaceConfig output : ((SurfaceCombination) set).getSurfaceConfigList()) formats.append(' ').append(output.getConfigType());
            System.out.println("camera: output set" + formats);
        }

        // A session reset and a resumed frame.
        SessionConfig session = new SessionConfig.Builder()
                .setErrorListener((failed, error) -> System.out.println("camera: session callback got " + error)).build();
        // The reset is invoked with a null continuation; the error listener built above prints any
        // error the session receives.
        System.out.println("camera: reset returned " + new SessionResetAction(session, null).invoke(GlobalScope.INSTANCE, null));
        // z_2.g ignores both arguments and returns Unit.INSTANCE, and the outer continuation
        // prints whatever it is resumed with.
        ResumeContinuation frame = new ResumeContinuation(new z_2(), new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object outcome) { System.out.println("camera: frame completed with " + outcome); }
        });
        // In Kotlin's Result encoding a success is the bare value, so passing "photo" resumes with
        // a successful result.
        frame.resumeWith("photo");
        // toHexString prints the label as unsigned, so Integer.MIN_VALUE shows as 80000000.
        System.out.println("camera: frame label " + Integer.toHexString(frame.label) + ", result " + frame.result);

        // Contexts combined by key.
        CoroutineKey nameKey = new CoroutineKey() { };
        // Each anonymous instance is a separate object and neither overrides equals, so the two
        // keys never match each other.
        CoroutineKey idKey = new CoroutineKey() { };
        // The third element reuses nameKey, so the output shows whether adding a present key
        // replaces "name" with "renamed".
        CoroutineContextNode context = EmptyContext.EMPTY.combineWith(new Named(nameKey, "name")).combineWith(new Named(idKey, "id"))
                .combineWith(new Named(nameKey, "renamed"));
        // The fold starts from the empty string and brackets each element, so elements a then b
        // give "[a][b]".
        System.out.println("context: " + context.foldAccumulate("", (text, element) -> text + "[" + element + "]")
                + ", without id " + context.withoutKey(idKey) + ", lookup " + context.getElement(nameKey));

        // A send to an open and to a closed channel.
        Channel<Object> open = ChannelKt.Channel(1, BufferOverflow.SUSPEND, null);
        System.out.println("channel: open send gave " + BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, InvokeCoroutineKt.invokeCoroutine(open, "ticket")).getHolder());
        // After close, the second send's holder is cast to ChannelClosed; a holder of another type
        // throws ClassCastException, and a null cause throws NullPointerException at getMessage.
        open.close(new IllegalStateException("gone"));
        Object closed = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, InvokeCoroutineKt.invokeCoroutine(open, "ticket")).getHolder();
        System.out.println("channel: closed send gave ChannelClosed(" + ((ChannelClosed) closed).getCause().getMessage() + ")");

        // Work on the main looper.
        HandlerDispatcher dispatcher = new HandlerDispatcher(MainHandlersKt.createHandler(Looper.getMainLooper()), false);
        dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> System.out.println("main thread: ran on main looper " + (Looper.myLooper() == Looper.getMainLooper())));
        // In Robolectric's paused looper mode, work posted to the main looper waits until idle()
        // runs it on the test thread, which is that looper's thread.
        shadowOf(Looper.getMainLooper()).idle();

        // Deferred dispatch: a socket write, a sink and a capture.
        ByteArrayOutputStream socket = new ByteArrayOutputStream();
        // socket.size() counts the bytes written to the stream, so a full write of the two-byte
        // array prints 2.
        new ResultDispatchTask(socket, new byte[]{0x1B, 0x40}, new ThermalPrinterPlugin(), new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println("dispatch: write answered, socket holds " + socket.size() + " bytes"); }
            @Override public void error(String code, String message, Object details) { System.out.println("dispatch: write failed " + code); }
            @Override public void notImplemented() { }
        }, 0).run();
        // Idling again lets any reply posted to the main looper reach the Result before the next
        // task starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast gives the lambda its target type, which it needs when the constructor parameter
        // is not that interface.
        new ResultDispatchTask(new CallInfo(7), (results.ResultSink) (code, data, meta) -> System.out.println("dispatch: sink got code " + code),
                new ResultData(), new ResultMeta(), 1).run();
        // Runnable::run executes each task at once on the calling thread, so these prints need no
        // looper idle.
        CaptureWrapper wrapper = new CaptureWrapper(new CameraCaptureSession.CaptureCallback() {
            @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) { System.out.println("dispatch: capture completed"); }
            @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest request, CaptureFailure failure) { System.out.println("dispatch: capture failed"); }
        }, Runnable::run);
        // The null arguments work only while the wrapper forwards them without reading them, since
        // the callbacks above ignore theirs.
        wrapper.onCaptureCompleted(null, null, null);
        wrapper.onCaptureFailed(null, null, null);
    }
}
