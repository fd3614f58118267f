/*
 * Holds the constant CHANNEL_ID for use elsewhere in the app.
 */
package app.beldelia.vijayvideostatus.utils

object C {
    const val CHANNEL_ID = "SERVICE_NOTIFICATION_CHANNEL_ID"
}
