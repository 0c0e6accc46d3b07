/*
 * What invokeCoroutine's block returns: Unit after a send, or a ChannelClosed with its cause.
 */
package coroutine

class ChannelOutcome(val holder: Any)

class ChannelClosed(val cause: Throwable?)
