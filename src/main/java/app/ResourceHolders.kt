/* The resource ids that MyFirebaseMessagingService posts with, each pointing at R. */
package app

import com.dalnetro.asonlineapp.R

/**
 * SMALL names the same drawable as NotificationIcons.PRIMARY.
 */
object DefaultNotificationIcon {
    const val SMALL = R.drawable.ic_notification
}

object NotificationIcons {
    const val PRIMARY = R.drawable.ic_notification
    /**
     * FALLBACK is the launcher mipmap, a separate resource from PRIMARY.
     */
    const val FALLBACK = R.mipmap.ic_launcher
}

object DefaultStrings {
    const val DEFAULT_TITLE = R.string.default_notification_title
}

object NotificationLayouts {
    const val RESULT = R.layout.notification_result
}

/**
 * These are views inside the RESULT layout; the service tests check that a result notification's
 * big content view uses that layout.
 */
object NotificationViewIds {
    const val TITLE = R.id.notification_title
    const val GAME_NAME = R.id.notification_game_name
    const val TIME = R.id.notification_time
    const val RESULT = R.id.notification_result
    const val IMAGE = R.id.notification_image
}
