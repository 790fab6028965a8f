/*
 * Holds a shared key string for the push notification options.
 */
package pushnotification

object PushConstants {
    const val notificationOptionsKey = "gamebase.push.notification.options"
}
