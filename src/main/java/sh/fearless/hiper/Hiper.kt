/*
 * HTTP client facade with one process-wide instance. get, post and head build GetRequest,
 * PostRequest or HeadRequest from their arguments and run them straight away with sync(),
 * returning a HiperResponse on the calling thread. async() returns a single lazily created
 * Asynchronous whose methods build the same requests but hand the sync() call to a Queue instead
 * of running it. Both singletons are created with double-checked locking over @Volatile fields.
 */
package sh.fearless.hiper

import java.io.File
import sh.fearless.hiper.data.HiperResponse

class Hiper {
    companion object {
        @Volatile
        private var asyncInstance: Asynchronous? = null
        @Volatile
        private var instance: Hiper? = null

        /**
         * Double-checked locking: the unlocked read is cheap once set, and the second check inside
         * synchronized stops two racing threads from each creating a Hiper; the constructor itself
         * stays public.
         */
        fun getInstance() = instance ?: synchronized(this) { instance ?: Hiper().also { instance = it } }
    }

    /**
     * Default maps are new for each call, since Kotlin evaluates default arguments per call.
     */
    fun get(
        url: String,
        isStream: Boolean = false,
        byteSize: Int = 4096,
        args: HashMap<String, Any?> = hashMapOf(),
        headers: HashMap<String, Any?> = hashMapOf(),
        cookies: HashMap<String, Any?> = hashMapOf(),
        username: String? = null,
        password: String? = null,
        timeout: Long? = null
    ) : HiperResponse = GetRequest(url, isStream, byteSize, args, headers, cookies, username, password, timeout).sync()

    /**
     * Differs from get only by the form map and files list passed on to PostRequest.
     */
    fun post(
        url: String,
        isStream: Boolean = false,
        byteSize: Int = 4096,
        args: HashMap<String, Any?> = hashMapOf(),
        form: HashMap<String, Any?> = hashMapOf(),
        files: List<File> = listOf(),
        headers: HashMap<String, Any?> = hashMapOf(),
        cookies: HashMap<String, Any?> = hashMapOf(),
        username: String? = null,
        password: String? = null,
        timeout: Long? = null
    ) : HiperResponse = PostRequest(url, isStream, byteSize, args, form, files, headers, cookies, username, password, timeout).sync()

    fun head(
        url: String,
        isStream: Boolean = false,
        byteSize: Int = 4096,
        args: HashMap<String, Any?> = hashMapOf(),
        headers: HashMap<String, Any?> = hashMapOf(),
        cookies: HashMap<String, Any?> = hashMapOf(),
        username: String? = null,
        password: String? = null,
        timeout: Long? = null
    ) : HiperResponse = HeadRequest(url, isStream, byteSize, args, headers, cookies, username, password, timeout).sync()

    /**
     * The field lives in the companion, so every Hiper shares one Asynchronous, bound to whichever
     * Hiper first called this; the lock here is that Hiper, not the companion.
     */
    fun async() = asyncInstance ?: synchronized(this) {
        asyncInstance ?: Asynchronous().also { asyncInstance = it }
    }

    inner class Asynchronous {
        fun get(
            url: String,
            isStream: Boolean = false,
            byteSize: Int = 4096,
            args: HashMap<String, Any?> = hashMapOf(),
            headers: HashMap<String, Any?> = hashMapOf(),
            cookies: HashMap<String, Any?> = hashMapOf(),
            username: String? = null,
            password: String? = null,
            timeout: Long? = null
        ): Queue {
            // The request is built now with the given arguments; only the lambda wrapping sync()
            // goes to Queue, so nothing is sent here.
            val request = GetRequest(url, isStream, byteSize, args, headers, cookies, username, password, timeout)
            return Queue { request.sync() }
        }

        fun post(
            url: String,
            isStream: Boolean = false,
            byteSize: Int = 4096,
            args: HashMap<String, Any?> = hashMapOf(),
            form: HashMap<String, Any?> = hashMapOf(),
            files: List<File> = listOf(),
            headers: HashMap<String, Any?> = hashMapOf(),
            cookies: HashMap<String, Any?> = hashMapOf(),
            username: String? = null,
            password: String? = null,
            timeout: Long? = null
        ): Queue {
            // Same deferral as get, with the form fields and files added.
            val request = PostRequest(
                url,
                isStream,
                byteSize,
                args,
                form,
                files,
                headers,
                cookies,
                username,
                password,
                timeout
            )
            return Queue { request.sync() }
        }

        fun head(
            url: String,
            isStream: Boolean = false,
            byteSize: Int = 4096,
            args: HashMap<String, Any?> = hashMapOf(),
            headers: HashMap<String, Any?> = hashMapOf(),
            cookies: HashMap<String, Any?> = hashMapOf(),
            username: String? = null,
            password: String? = null,
            timeout: Long? = null
        ): Queue {
            val request = HeadRequest(url, isStream, byteSize, args, headers, cookies, username, password, timeout)
            return Queue { request.sync() }
        }
    }
}
