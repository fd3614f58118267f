package sh.fearless.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for a permission, and a second one with it when given. One already granted goes straight to
 * onGranted; otherwise the system asks the user, and the activity forwards the answer to execute.
 */
class Permission(private val activity: Activity) {
    interface Listener {
        fun onGranted()
        fun onRejected()
    }

    private var pending: Listener? = null

    fun request(permission: String, second: String?, listener: Listener) {
        val permissions = listOfNotNull(permission, second).toTypedArray()
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            listener.onGranted()
        } else {
            pending = listener
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
        }
    }

    fun execute(requestCode: Int, grantResults: IntArray) {
        val listener = pending
        if (requestCode != REQUEST_CODE || listener == null) return
        pending = null
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            listener.onGranted()
        } else {
            listener.onRejected()
        }
    }

    companion object {
        private const val REQUEST_CODE = 4242
    }
}
