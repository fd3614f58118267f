/*
 * Logs the name and modifier flags of the first field that dataClass declares.
 */
package app.beldelia.vijayvideostatus.utils

import sh.fearless.util.debug

class Boson<T: Any>(private val json: String, private val dataClass: Class<T>) {
    fun run() {
        debug(dataClass.declaredFields.first().name)
        debug(dataClass.declaredFields.first().modifiers)
    }
}
