package sh.fearless.hiper

import kotlin.concurrent.thread
import sh.fearless.hiper.controllers.Caller
import sh.fearless.hiper.data.HiperResponse

/**
 * Callbacks for one asynchronous request. execute() sends it on a new thread, where the callbacks
 * run: resolve gets a successful reply, reject a reply with an error status (400 and above), and
 * catch or catch_ any exception, whether no reply arrives (refused, unreachable, timed out) or the
 * resolve callback throws.
 */
class Queue(private val request: () -> HiperResponse) {
    private var onResolve: (HiperResponse) -> Unit = {}
    private var onReject: (HiperResponse) -> Unit = {}
    private var onCatch: (Exception) -> Unit = {}

    fun resolve(callback: (HiperResponse) -> Unit) = apply { onResolve = callback }

    fun reject(callback: (HiperResponse) -> Unit) = apply { onReject = callback }

    fun catch(callback: (Exception) -> Unit) = apply { onCatch = callback }

    fun catch_(callback: () -> Unit) = apply { onCatch = { callback() } }

    fun execute(): Caller {
        val caller = Caller()
        thread(isDaemon = true) {
            val response = try {
                request()
            } catch (e: Exception) {
                if (!caller.isCancelled) onCatch(e)
                return@thread
            }
            caller.response = response
            if (caller.isCancelled) {
                response.disconnect()
                return@thread
            }
            try {
                if (response.statusCode < 400) onResolve(response) else {
                    onReject(response)
                    // A streamed error body is closed once reject returns, since no caller reads it
                    // after.
                    response.stream?.close()
                }
            } catch (e: Exception) {
                if (!caller.isCancelled) onCatch(e)
            }
        }
        return caller
    }
}
