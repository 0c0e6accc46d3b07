/*
 * Produces a suspend block that sends one element and always returns a ChannelOutcome instead of
 * throwing.
 */
package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

// Sends the element; a failure is reported as a closed outcome carrying the cause instead of being thrown.
internal fun invokeCoroutine(
    channel: SendChannel<Any?>,
    element: Any?
): suspend CoroutineScope.() -> ChannelOutcome = {
    val result = runCatching {
        // runCatching also catches CancellationException, so cancellation becomes a ChannelClosed
        // outcome too.
        channel.send(element)
    }
    ChannelOutcome(if (result.isSuccess) Unit else ChannelClosed(result.exceptionOrNull()))
}
