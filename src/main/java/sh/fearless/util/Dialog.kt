/*
 * Wraps AlertDialog.Builder in chainable calls that each return the same DialogBuilder. It offers
 * two ways in: newDialog(context) and context.newDialog(). @JvmName keeps these two apart on the
 * JVM, where both would otherwise compile to newDialog(Context).
 */
package sh.fearless.util

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Builds an AppCompat alert dialog step by step; show() shows it and hands it back.
 */
class DialogBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    fun withView(view: View) = apply { builder.setView(view) }

    fun withTitle(title: String) = apply { builder.setTitle(title) }

    fun withMessage(message: String) = apply { builder.setMessage(message) }

    fun withCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

    fun withPositiveButton(text: String, onClick: (DialogInterface) -> Unit) = apply {
        // The button's which argument is dropped. As with any AlertDialog button, the dialog
        // dismisses itself after onClick.
        builder.setPositiveButton(text) { dialog, _ -> onClick(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun newDialog(context: Context) = DialogBuilder(context)

@JvmName("newDialogOf")
fun Context.newDialog() = DialogBuilder(this)
