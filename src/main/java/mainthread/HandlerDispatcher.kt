/*
 * A coroutine dispatcher that runs its blocks on a Handler's looper. With invokeImmediately, a
 * block already on that looper runs at once instead of being posted.
 */
package mainthread

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

class HandlerDispatcher(private val handler: Handler, private val invokeImmediately: Boolean) : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean =
    !invokeImmediately || Looper.myLooper() != handler.looper

  override fun dispatch(context: CoroutineContext, block: Runnable) {
    handler.post(block)
  }
}
