package sh.fearless.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Logs one value of any type, null included.
 */
fun debug(value: Any?) {
    Log.d("debug", value.toString())
}

@JvmName("debugThis")
fun Any?.debug() = debug(this)

/**
 * Runs block on the main thread, from any thread.
 */
fun onUiThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/**
 * Runs block off the main thread; it may suspend, and launch work back on Dispatchers.Main.
 */
fun async(block: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.IO).launch(block = block)

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
