/*
 * Creates Handlers for a Looper, preferring asynchronous ones that the looper's synchronization
 * barriers do not hold back, and wraps one for the main looper in a HandlerDispatcher.
 */
package mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

@Volatile
private var choreographer: Choreographer? = null

/**
 * Built when this file's top-level values initialize; any exception from creating the handler or
 * the dispatcher leaves it null instead of failing initialization.
 */
private val mainDispatcher: HandlerDispatcher? = run {
    runCatching { createHandler(Looper.getMainLooper()) }
        .mapCatching { handler -> HandlerDispatcher(handler, false) }
        .getOrNull()
}

// Builds an asynchronous Handler through reflection; falls back to a plain Handler
// when the asynchronous constructor is not available.
fun createHandler(looper: Looper): Handler {
    // From API 28 the static createAsync factory exists, so it is invoked with a null receiver.
    if (Build.VERSION.SDK_INT >= 28) {
        val handler = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper)
        return handler as Handler
    }
    val constructor: Constructor<Handler> = try {
        Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType
        )
    } catch (ignored: NoSuchMethodException) {
        // A plain Handler posts ordinary, non-asynchronous messages.
        return Handler(looper)
    }
    return constructor.newInstance(looper, null, true)
}
