package sh.fearless.hiper

import kotlin.concurrent.thread
import sh.fearless.hiper.controllers.Caller
import sh.fearless.hiper.data.HiperResponse

/**
 * Callbacks for one asynchronous request. execute() sends it on a new thread, where the callbacks
 * run: resolve gets every reply that arrives, reject the exception when none arrives (refused,
 * unreachable, timed out), and catch or catch_ an exception thrown inside the resolve callback.
 */
class Queue(private val request: () -> HiperResponse) {
    private var onResolve: (HiperResponse) -> Unit = {}
    private var onReject: (Exception) -> Unit = {}
    private var onCatch: (Exception) -> Unit = {}

    fun resolve(callback: (HiperResponse) -> Unit) = apply { onResolve = callback }

    fun reject(callback: (Exception) -> Unit) = apply { onReject = callback }

    fun catch(callback: (Exception) -> Unit) = apply { onCatch = callback }

    fun catch_(callback: () -> Unit) = apply { onCatch = { callback() } }

    fun execute(): Caller {
        val caller = Caller()
        thread(isDaemon = true) {
            val response = try {
                request()
            } catch (e: Exception) {
                if (!caller.isCancelled) onReject(e)
                return@thread
            }
            caller.response = response
            if (caller.isCancelled) {
                response.disconnect()
                return@thread
            }
            try {
                onResolve(response)
            } catch (e: Exception) {
                if (!caller.isCancelled) onCatch(e)
            }
        }
        return caller
    }
}
