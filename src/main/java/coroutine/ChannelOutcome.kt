/*
 * What invokeCoroutine's block returns: Unit after a send, or a ChannelClosed with its cause.
 */
package coroutine

import kotlinx.coroutines.channels.SendChannel

typealias ElementChannel = SendChannel<Any?>

class ChannelOutcome(val holder: Any)

class ChannelClosed(val cause: Throwable?)
