package sh.fearless.hiper.controllers

import sh.fearless.hiper.data.HiperResponse

/**
 * Handle on one asynchronous request. cancel() drops its connection, which stops the transfer, and
 * no callback of that request starts after it.
 */
class Caller {
    @Volatile
    var isCancelled = false
        private set

    @Volatile
    internal var response: HiperResponse? = null

    fun cancel() {
        isCancelled = true
        response?.disconnect()
    }
}
