/*
 * Exercises library components one at a time through their public calls under Robolectric. It
 * covers media-scan completion, text layout parameters, camera session configuration, output sets,
 * reset and resume, coroutine contexts, channel sends, main-thread dispatch, deferred result
 * dispatch and the capture callback wrapper. Most tests record what callbacks receive into local
 * lists and assert on them afterwards. Work posted to the main looper or to a queuing executor
 * runs only when the test idles the looper or drains the queue. So each check that something has
 * not happened yet comes before that step.
 */
package library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.text.PrecomputedText;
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
import coroutine.ChannelOutcome;
import coroutine.InvokeCoroutineKt;

import coroutines.context.AbstractContextElement;
import coroutines.context.CoroutineContextNode;
import coroutines.context.CoroutineKey;
import coroutines.context.EmptyContext;

import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.SurfaceCombination;
import androidx.camera.core.impl.SurfaceConfig;

import h4.z_2;

import kotlin.ResultKt;
import kotlin.Unit;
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
import org.robolectric.shadows.ShadowMediaScannerConnection;

import requests.CallInfo;

import results.ResultData;
import results.ResultMeta;

import testing.Reply;

/** The library parts, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    // Media scan completion.

    private final List<String> scanned = new ArrayList<>();
    /**
     * scanned collects the paths handed to the store's completion callback. asked collects one
     * line per resolver call: scanned path, target path, MIME type and modified time, joined by
     * spaces. JUnit makes a fresh instance for each test, so both lists start empty every time.
     */
    private final List<String> asked = new ArrayList<>();

    /**
     * Builds a store whose resolver logs its four arguments into asked and always returns
     * resolved, so a test picks the final path by choosing resolved.
     */
    private MediaStore store(String resolved) {
        return new MediaStore((scannedPath, path, mimeType, modified) -> {
            asked.add(scannedPath + " " + path + " " + mimeType + " " + modified);
            return resolved;
        }, scanned::add);
    }

    /**
     * Creates an empty file in the application's cache directory so a test can check afterwards
     * whether the store left it in place; the boolean from createNewFile is ignored.
     */
    private File file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        file.createNewFile();
        return file;
    }

    @Test
    public void aScanLetsThePendingResultChooseTheFinalPath() throws Exception {
        File photo = file("photo.jpg");
        MediaStore store = store("/pictures/photo.jpg");
        // In mode 0 with a pending result, the scan goes through MediaScannerConnection, which the
        // shadow records, and nothing is resolved until the completion listener fires.
        store.scan(RuntimeEnvironment.getApplication(), photo.getPath(), "image/jpeg", new PendingScanResult("/pictures/photo.jpg", "image/jpeg", 1700L), 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        // Completing the scan calls the resolver with the scanned path and the pending result's
        // target path, MIME type and modified time (here 1700), then passes the returned path to
        // the callback; because that path differs from the source, the source file no longer
        // exists afterwards.
        new ScanCompletionListener(new ScanRequest(store, 0)).onScanCompleted(photo.getPath(), null);
        assertEquals(List.of(photo.getPath() + " /pictures/photo.jpg image/jpeg 1700"), asked);
        assertEquals(List.of("/pictures/photo.jpg"), scanned);
        assertFalse(photo.exists());
    }

    @Test
    public void aScanKeepsItsFileWithoutAMoveAndPassesThePathInOtherModes() throws Exception {
        File same = file("same.jpg");
        MediaStore store = store(same.getPath());
        // The resolver returns the source path itself, so completion leaves the file where it is.
        store.scan(RuntimeEnvironment.getApplication(), same.getPath(), "image/jpeg", new PendingScanResult(same.getPath(), "image/jpeg", 1L), 0);
        new ScanCompletionListener(new ScanRequest(store, 0)).onScanCompleted(same.getPath(), null);
        assertTrue(same.exists());

        // A null pending result in mode 0 and a pending result in mode 1 both skip the resolver
        // and hand the scanned path straight on; only the first scan in this test adds to asked,
        // while all three add the same path to scanned.
        store.scan(RuntimeEnvironment.getApplication(), same.getPath(), "image/jpeg", null, 0);
        new ScanCompletionListener(new ScanRequest(store, 0)).onScanCompleted(same.getPath(), null);
        store.scan(RuntimeEnvironment.getApplication(), same.getPath(), "image/jpeg", new PendingScanResult("/elsewhere.jpg", "image/jpeg", 1L), 1);
        new ScanCompletionListener(new ScanRequest(store, 1)).onScanCompleted(same.getPath(), null);
        assertEquals(1, asked.size());
        assertEquals(List.of(same.getPath(), same.getPath(), same.getPath()), scanned);
        assertTrue(same.exists());
    }

    // Text layout params.

    private static TextPaint paint(float size) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(size);
        return paint;
    }

    @Test
    public void textLayoutParamsCompareThePaintsAttributes() {
        // Two params built from equal but distinct paints are equal and hash alike, so equality
        // goes by the paint's attributes, not its identity.
        TextLayoutParams first = new TextLayoutParams(paint(14f), TextDirectionHeuristics.LTR, 1, 0);
        TextLayoutParams second = new TextLayoutParams(paint(14f), TextDirectionHeuristics.LTR, 1, 0);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        // toString lists the paint's attributes first, starting with text size and scale, and the
        // break strategy and hyphenation frequency last, all inside braces.
        assertTrue(first.toString(), first.toString().startsWith("{textSize=14.0, textScaleX=1.0"));
        assertTrue(first.toString(), first.toString().endsWith(", breakStrategy=1, hyphenationFrequency=0}"));
        // Text size 15 against 14, RTL against LTR, and break strategy 2 against 1 each make the
        // params unequal.
        assertNotEquals(first, new TextLayoutParams(paint(15f), TextDirectionHeuristics.LTR, 1, 0));
        assertNotEquals(first, new TextLayoutParams(paint(14f), TextDirectionHeuristics.RTL, 1, 0));
        assertNotEquals(first, new TextLayoutParams(paint(14f), TextDirectionHeuristics.LTR, 2, 0));
        // The params keep the paint object they were given, so changing its letter spacing after
        // construction makes second differ from first.
        second.textPaint.setLetterSpacing(0.5f);
        assertNotEquals(first, second);

        // Params built through the platform's PrecomputedText builder with the same settings
        // convert to an equal value.
        PrecomputedText.Params params = new PrecomputedText.Params.Builder(paint(14f))
                .setTextDirection(TextDirectionHeuristics.LTR).setBreakStrategy(1).setHyphenationFrequency(0).build();
        assertEquals(first, new TextLayoutParams(params));
    }

    // Camera session configuration and output sets.

    @Test
    public void sessionConfigurationCarriesItsArguments() {
        Executor executor = Runnable::run;
        CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
            @Override public void onConfigured(CameraCaptureSession session) { }
            @Override public void onConfigureFailed(CameraCaptureSession session) { }
        };
        // The factory passes its session type, executor and state callback into the platform
        // configuration unchanged; the executor and callback come back as the very same instances.
        SessionConfiguration configuration = SessionConfigFactory.createSessionConfiguration(SessionConfiguration.SESSION_REGULAR, new ArrayList<>(), executor, callback);
        assertEquals(SessionConfiguration.SESSION_REGULAR, configuration.getSessionType());
        assertSame(executor, configuration.getExecutor());
        assertSame(callback, configuration.getStateCallback());
    }

    @Test
    public void outputSetsPairPreviewWithJpegAndJpegR() {
        // Given a preview size and a maximum size, two surface combinations come back; each pairs
        // a PRIV output at the first size with a still output at the second, JPEG in the first
        // combination and JPEG_R in the second.
        List<?> sets = CaptureRequests.buildOutputSets(SurfaceConfig.ConfigSize.PREVIEW, SurfaceConfig.ConfigSize.MAXIMUM);
        assertEquals(2, sets.size());
        SurfaceConfig.ConfigType[] stills = {SurfaceConfig.ConfigType.JPEG, SurfaceConfig.ConfigType.JPEG_R};
        for (int i = 0; i < 2; i++) {
            List<SurfaceConfig> outputs = ((SurfaceCombination) sets.get(i)).getSurfaceConfigList();
            assertEquals(2, outputs.size());
            assertEquals(SurfaceConfig.ConfigType.PRIV, outputs.get(0).getConfigType());
            assertEquals(SurfaceConfig.ConfigSize.PREVIEW, outputs.get(0).getConfigSize());
            assertEquals(stills[i], outputs.get(1).getConfigType());
            assertEquals(SurfaceConfig.ConfigSize.MAXIMUM, outputs.get(1).getConfigSize());
        }
    }

    // Camera session reset and resume.

    @Test
    public void sessionResetTellsTheSessionsCallbackAndReturnsUnit() {
        List<Object> errors = new ArrayList<>();
        // The error listener records both the session it is called for and the error, so the test
        // can see exactly what the reset action reports.
        SessionConfig session = new SessionConfig.Builder().setErrorListener((failed, error) -> {
            errors.add(failed);
            errors.add(error);
        }).build();
        // Invoking the action reports SESSION_ERROR_SURFACE_NEEDS_RESET to the session's error
        // listener and returns Unit.
        assertSame(Unit.INSTANCE, new SessionResetAction(session, null).invoke(GlobalScope.INSTANCE, null));
        assertEquals(List.of(session, SessionConfig.SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET), errors);
        // A session without an error listener, and a null session, still yield Unit without
        // throwing.
        assertSame(Unit.INSTANCE, new SessionResetAction(new SessionConfig.Builder().build(), null).invoke(GlobalScope.INSTANCE, null));
        assertSame(Unit.INSTANCE, new SessionResetAction(null, null).invoke(GlobalScope.INSTANCE, null));
    }

    @Test
    public void aResumedFrameReentersItsOwnerAndCompletesWithItsOutcome() {
        List<Object> completed = new ArrayList<>();
        List<ResumeContinuation> entered = new ArrayList<>();
        // The owner's overridden method records the frame it is called with and reads the value
        // the frame was resumed with from its result field. It throws for "fail" and otherwise
        // returns a text built from that value.
        z_2 owner = new z_2() {
            @Override public Object g(Object arg, Continuation continuation) {
                ResumeContinuation frame = (ResumeContinuation) continuation;
                entered.add(frame);
                if ("fail".equals(frame.result)) throw new IllegalStateException("broken");
                return "done " + frame.result;
            }
        };
        ResumeContinuation frame = new ResumeContinuation(owner, collecting(completed));
        // Starting from label 3, resuming sets the label's sign bit and keeps its low bits: 3 |
        // Integer.MIN_VALUE is 0x80000003.
        frame.label = 3;
        frame.resumeWith("photo");
        // Resuming re-enters the owner exactly once, with the frame itself as the continuation,
        // and the owner's return value goes on to the completion.
        assertEquals(List.of(frame), entered);
        assertEquals(3 | Integer.MIN_VALUE, frame.label);
        assertEquals(List.of("done photo"), completed);

        // When the owner throws, the completion receives a failure result instead of a value, and
        // throwOnFailure rethrows the original exception from it.
        new ResumeContinuation(owner, collecting(completed)).resumeWith("fail");
        assertEquals("broken", assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(completed.get(1))).getMessage());
    }

    /**
     * A completion with an empty context that appends every result it is resumed with, success or
     * failure, to completed.
     */
    private static Continuation<Object> collecting(List<Object> completed) {
        return new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) { completed.add(result); }
        };
    }

    // Coroutine contexts.

    private static final CoroutineKey NAME = new CoroutineKey() { };
    /**
     * Each anonymous subclass is a distinct object, so a lookup by one key never matches an
     * element stored under the other.
     */
    private static final CoroutineKey ID = new CoroutineKey() { };

    /**
     * A context element under a chosen key whose toString is its value, so folds print readable
     * names.
     */
    private static final class Element extends AbstractContextElement {
        final String value;

        Element(CoroutineKey key, String value) {
            super(key);
            this.value = value;
        }

        @Override public String toString() {
            return value;
        }
    }

    /**
     * Folds from an empty string, appending each element in brackets in fold order; name then id
     * gives "[name][id]".
     */
    private static String fold(CoroutineContextNode context) {
        return (String) context.foldAccumulate("", (text, element) -> text + "[" + element + "]");
    }

    @Test
    public void contextsLookUpFoldCombineAndRemoveByKey() {
        Element name = new Element(NAME, "name");
        Element id = new Element(ID, "id");
        // The empty context finds nothing and folds to nothing. Combining it with another context
        // returns that context itself, and removing a key leaves it unchanged.
        assertNull(EmptyContext.EMPTY.getElement(NAME));
        assertEquals("", fold(EmptyContext.EMPTY));
        assertSame(name, EmptyContext.EMPTY.combineWith(name));
        assertSame(EmptyContext.EMPTY, EmptyContext.EMPTY.withoutKey(NAME));
        // A single element acts as a one-entry context: it finds itself only by its own key and
        // absorbs the empty context. Removing its key leaves the empty context, while removing
        // another key returns it unchanged.
        assertSame(name, name.getElement(NAME));
        assertNull(name.getElement(ID));
        assertSame(name, name.combineWith(EmptyContext.EMPTY));
        assertSame(EmptyContext.EMPTY, name.withoutKey(NAME));
        assertSame(name, name.withoutKey(ID));

        // Combining two elements keeps both, the left one first in fold order.
        CoroutineContextNode both = name.combineWith(id);
        assertEquals("[name][id]", fold(both));
        assertSame(id, both.getElement(ID));
        // Adding an element whose key is already present drops the old one and appends the new one
        // last, so the fold turns "[name][id]" into "[id][renamed]".
        CoroutineContextNode renamed = both.combineWith(new Element(NAME, "renamed"));
        assertEquals("[id][renamed]", fold(renamed));
        assertEquals("renamed", renamed.getElement(NAME).toString());
        // Removing a key from a two-element context returns the remaining element itself, and
        // removing an absent key returns the same context.
        assertSame(id, renamed.withoutKey(NAME));
        assertSame(renamed, renamed.withoutKey(new CoroutineKey() { }));
    }

    // Channel send outcome.

    @Test
    public void theSendBlockReportsUnitOrTheClosedChannelsCause() throws Exception {
        // Capacity 1 with SUSPEND overflow, so the single send below fits the empty buffer.
        Channel<Object> open = ChannelKt.Channel(1, BufferOverflow.SUSPEND, null);
        // The send block's outcome holds Unit when the send went through, and the sent value can
        // then be received from the channel.
        ChannelOutcome sent = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, InvokeCoroutineKt.invokeCoroutine(open, "ticket"));
        assertSame(Unit.INSTANCE, sent.getHolder());
        assertEquals("ticket", BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> open.receive(continuation)));

        Channel<Object> closed = ChannelKt.Channel(1, BufferOverflow.SUSPEND, null);
        IllegalStateException cause = new IllegalStateException("gone");
        // On a channel closed with a cause, the send does not throw out of runBlocking; the
        // outcome holds a closed marker carrying that same cause.
        closed.close(cause);
        ChannelOutcome failed = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, InvokeCoroutineKt.invokeCoroutine(closed, "ticket"));
        assertSame(cause, ((ChannelClosed) failed.getHolder()).getCause());
    }

    // Main-thread handlers.

    @Test
    public void handlersAndTheDispatcherRunWorkOnTheLooper() {
        List<Looper> ran = new ArrayList<>();
        // The task posted here and the one dispatched below both wait in the main looper's queue
        // until it is idled.
        Handler handler = MainHandlersKt.createHandler(Looper.getMainLooper());
        handler.post(() -> ran.add(Looper.myLooper()));
        // With the flag true the dispatcher reports that no dispatch is needed, and with false
        // that one is; only the posting dispatcher is used to dispatch.
        HandlerDispatcher immediate = new HandlerDispatcher(handler, true);
        HandlerDispatcher posting = new HandlerDispatcher(handler, false);
        assertFalse(immediate.isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
        assertTrue(posting.isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
        posting.dispatch(EmptyCoroutineContext.INSTANCE, () -> ran.add(Looper.myLooper()));
        // Nothing has run yet; idling runs both tasks in posting order, each on the main looper.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper(), Looper.getMainLooper()), ran);
    }

    // Deferred dispatch.

    @Test
    public void aSocketWriteIsAnsweredOnTheMainHandler() {
        ThermalPrinterPlugin plugin = new ThermalPrinterPlugin();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Reply written = new Reply();
        // Mode 0 writes the bytes to the stream and posts its answer to the main handler, so right
        // after run the reply still has no answer.
        new ResultDispatchTask(stream, new byte[]{0x1B, 0x40}, plugin, written, 0).run();
        assertEquals(0, written.answers);
        OutputStream broken = new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("pipe closed"); }
        };
        Reply failed = new Reply();
        // A stream whose write throws makes the task answer with error code write_failed and the
        // exception's message, also through the main handler.
        new ResultDispatchTask(broken, new byte[]{1}, plugin, failed, 0).run();
        // Idling delivers both posted answers: a success with no error code for the written bytes,
        // and the failure for the broken stream.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{0x1B, 0x40}, stream.toByteArray());
        assertEquals(1, written.answers);
        assertNull(written.code);
        assertEquals("write_failed", failed.code);
        assertEquals("pipe closed", failed.message);
    }

    @Test
    public void aSinkGetsTheCallsCodeDataAndMeta() {
        ResultData data = new ResultData();
        ResultMeta meta = new ResultMeta();
        List<Object> delivered = new ArrayList<>();
        // Mode 1 hands the call's code (here 7) and the data and meta objects themselves to the
        // sink during run, with no looper idling needed.
        new ResultDispatchTask(new CallInfo(7), (results.ResultSink) (code, d, m) -> delivered.addAll(List.of(code, d, m)), data, meta, 1).run();
        assertEquals(List.of(7, data, meta), delivered);
    }

    @Test
    public void theCaptureWrapperForwardsCapturesOnItsExecutor() {
        List<String> events = new ArrayList<>();
        List<Runnable> queued = new ArrayList<>();
        // The wrapper's executor only queues each task, so the inner callback sees nothing until
        // the queue is drained.
        CaptureWrapper wrapper = new CaptureWrapper(new CameraCaptureSession.CaptureCallback() {
            @Override public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) { events.add("completed"); }
            @Override public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) { events.add("failed"); }
        }, queued::add);
        wrapper.onCaptureCompleted(null, null, null);
        wrapper.onCaptureFailed(null, null, null);
        assertTrue(events.isEmpty());
        // Draining runs the forwarded callbacks in the order the wrapper received them.
        queued.forEach(Runnable::run);
        assertEquals(List.of("completed", "failed"), events);
    }
}
