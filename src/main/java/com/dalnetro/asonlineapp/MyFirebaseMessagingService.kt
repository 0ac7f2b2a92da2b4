/*
 * Turns incoming FCM messages into notifications in the shade. onMessageReceived first checks the
 * data map for a result flag. Flagged messages must pass a per-topic or per-game preference check
 * and then go to postResultNotification, which uses the result channel and a custom expanded
 * layout. All other messages need the main preference and go to postDefaultNotification, built
 * from the notification block or the data map. Both posting paths recreate the channels, check
 * that posting is allowed, and take an id from one shared counter; that id also serves as the
 * PendingIntent request code.
 */
package com.dalnetro.asonlineapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import app.DefaultNotificationIcon
import app.DefaultStrings
import app.NotificationIcons
import app.NotificationLayouts
import app.NotificationPreferences
import app.NotificationViewIds

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Companion members are shared by every service instance, so ids keep rising across messages
     * within the process.
     */
    companion object {
        /** Fixed channel id for results. */
        private const val CHANNEL_RESULT = "result_channel_v3"
        private const val CHANNEL_DEFAULT = "default"
        /**
         * Tags keep default and result notifications apart; because each post gets a fresh id from
         * nextId, a post adds a new entry and doesn't replace an older one.
         */
        private const val NOTIF_TAG_DEFAULT = "ratan_default"
        private const val NOTIF_TAG_RESULT = "ratan_result"

        private val accentColor = Color.parseColor("#3DC477")

        /**
         * Seeded from the clock: currentTimeMillis % 40000 falls in 0..39999, so the seed is
         * 4000..43999. For example, a remainder of 12345 seeds 16345, and the first nextId returns
         * 16346.
         */
        private val idCounter = AtomicInteger((System.currentTimeMillis() % 40000).toInt() + 4000)

        /** Next notification id; jumps up by 4000 when the counter falls below 4000. */
        private fun nextId(): Int {
            // incrementAndGet is atomic, so two messages handled at once never receive the same
            // value from one step.
            val id = idCounter.incrementAndGet()
            return if (id < 4000) idCounter.addAndGet(4000) else id
        }
    }

    /* ------------------------------------------------------------------ */
    /* 🔧 CHANNEL SETUP */
    /* ------------------------------------------------------------------ */

    private fun createNotificationChannels() {
        // Below API 26 there are no channels, and the builder's own priority, sound and vibration
        // apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        // If the manager service is unavailable, no channels are touched.
        val nm = applicationContext.getSystemService(NotificationManager::class.java) ?: return

        // Remove prior result channel ids.
        listOf(
            "result_channel",
            "result_channel_v2",
        ).forEach { id ->
            try {
                // Any exception from deleting a channel is swallowed, so setup goes on to create
                // the current channels.
                nm.deleteNotificationChannel(id)
            } catch (_: Exception) {
            }
        }

        // Both channels share the default notification sound and the same audio attributes.
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Once a channel exists, calling createNotificationChannel again with the same id leaves
        // its importance, sound and vibration unchanged; changing those settings needs a new id.
        val defaultChannel = NotificationChannel(CHANNEL_DEFAULT, "Default Notifications", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "App notifications"
            enableLights(true)
            lightColor = accentColor
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(sound, audioAttributes)
        }

        val resultChannel = NotificationChannel(CHANNEL_RESULT, "Game Results", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Game results — kept in notification drawer"
            enableLights(true)
            lightColor = accentColor
            enableVibration(true)
            // Pattern in milliseconds: wait 0, vibrate 250, pause 150, vibrate 250. The result
            // builder passes the same pattern to setVibrate for pre-channel devices.
            vibrationPattern = longArrayOf(0, 250, 150, 250)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(sound, audioAttributes)
        }

        // Runs before every post; repeating it with existing ids creates no duplicate channels.
        nm.createNotificationChannel(defaultChannel)
        nm.createNotificationChannel(resultChannel)
    }

    /* ------------------------------------------------------------------ */
    /* 🌐 RESOLVERS */
    /* ------------------------------------------------------------------ */

    private fun isResultFlagSet(data: Map<String, String>): Boolean {
        // Either key spelling is accepted, with snake_case checked first. "1", "true" or "TRUE"
        // give true, while "0", "yes" or a missing key give false.
        val v = data["set_result"] ?: data["setResult"] ?: return false
        return v == "1" || v.equals("true", ignoreCase = true)
    }

    /**
     * The sender's from field is tried first through NotificationPreferences.extractTopic, then
     * the topic and fcm_topic data keys.
     */
    private fun extractTopic(remoteMessage: RemoteMessage): String? =
        NotificationPreferences.extractTopic(remoteMessage.from)
        ?: remoteMessage.data["topic"]
        ?: remoteMessage.data["fcm_topic"]

    /**
     * Blocking network fetch on the calling thread, with 8-second connect and read timeouts. Any
     * failure, including a malformed URL, yields null; decodeStream also returns null for data it
     * can't decode.
     */
    private fun downloadBitmap(imageUrl: String): Bitmap? = try {
        val connection = URL(imageUrl).openConnection().apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        connection.getInputStream().use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) {
        null
    }

    /* ------------------------------------------------------------------ */
    /* 🖼 ICONS */
    /* ------------------------------------------------------------------ */

    private fun loadDefaultIcon(ctx: Context): Bitmap? = try {
        // decodeResource returns null for a resource it can't decode as a bitmap, and in that case
        // the fallback icon is tried.
        BitmapFactory.decodeResource(ctx.resources, NotificationIcons.PRIMARY)
            ?: BitmapFactory.decodeResource(ctx.resources, NotificationIcons.FALLBACK)
    } catch (_: Exception) {
        null
    }

    /**
     * The app-level notification switch must be on, and on API 33+ POST_NOTIFICATIONS must also be
     * granted; below 33 only the first check applies.
     */
    private fun canPostNotifications(nm: NotificationManager): Boolean {
        if (!nm.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    /* ------------------------------------------------------------------ */
    /* 🎯 DEFAULT NOTIFICATION */
    /* ------------------------------------------------------------------ */

    private fun postDefaultNotification(title: String, messageBody: String, imageUrl: String?) {
        createNotificationChannels()
        val ctx = applicationContext
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (!canPostNotifications(nm)) {
            Log.w("FCM_DEBUG", "Notifications disabled — cannot post default")
            return
        }

        // One id serves as the notification id, the PendingIntent request code and an extra.
        // Distinct request codes stop FLAG_UPDATE_CURRENT from overwriting another notification's
        // extras, because extras are not part of PendingIntent matching.
        val id = nextId()
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity that is already on top and delivers
            // the intent to it instead of creating a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_id", id)
        }
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // BigTextStyle shows the whole body when expanded; a successful image download below
        // replaces it with the picture style.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_DEFAULT)
            .setSmallIcon(DefaultNotificationIcon.SMALL)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setColor(accentColor)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // A null or blank URL skips the download, and a failed download keeps the BigText style.
        if (!imageUrl.isNullOrBlank()) {
            downloadBitmap(imageUrl)?.let { bmp ->
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bmp).bigLargeIcon(null as Bitmap?))
                builder.setLargeIcon(bmp)
            }
        }

        nm.notify(NOTIF_TAG_DEFAULT, id, builder.build())
        Log.d("FCM_DEBUG", "Default posted to shade id=$id")
    }

    /* ------------------------------------------------------------------ */
    /* 🎯 RESULT NOTIFICATION */
    /* ------------------------------------------------------------------ */

    private fun isTopicEnabled(topic: String?, data: Map<String, String>): Boolean {
        // Both spellings of the game id key are accepted.
        val gameId = data["game_id"] ?: data["gameId"]
        // For example, topic "market_result" with game_id "12" asks isGameEnabled about "12". An
        // unknown or null topic with a blank game id falls back to the general result switch.
        return when (topic) {
            "starline_results" -> NotificationPreferences.isStarlineEnabled(applicationContext)
            "jackpot_result" -> NotificationPreferences.isJackpotEnabled(applicationContext)
            "market_result" -> NotificationPreferences.isGameEnabled(applicationContext, gameId)
            else -> {
                if (!gameId.isNullOrBlank()) {
                    NotificationPreferences.isGameEnabled(applicationContext, gameId)
                } else {
                    NotificationPreferences.isGeneralResultEnabled(applicationContext)
                }
            }
        }
    }

    private fun postResultNotification(gameName: String, result: String) {
        createNotificationChannels()
        val ctx = applicationContext
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (!canPostNotifications(nm)) {
            Log.w("FCM_DEBUG", "Notifications disabled — cannot post result")
            return
        } else {
            val id = nextId()
            // A blank result such as "" or "  " is shown as "Result declared".
            val resultText = result.ifBlank { "Result declared" }
            val timestamp = System.currentTimeMillis()
            // Formatted in the device's locale and time zone as day, short month, year and 12-hour
            // time with an AM/PM marker.
            val timeText = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                .format(Date(timestamp))

            val intent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // The extras carry the game and result text that were displayed to the activity
                // that opens on tap.
                putExtra("notification_type", "result")
                putExtra("game_name", gameName)
                putExtra("result", resultText)
                putExtra("notification_id", id)
            }
            val pendingIntent = PendingIntent.getActivity(
                ctx,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            // May be null; the custom layout then falls back to the icon resource.
            val appIcon = loadDefaultIcon(ctx)

            // The builder carries a full BigText style, so the notification is complete even if
            // the custom view below can't be attached.
            val builder = NotificationCompat.Builder(ctx, CHANNEL_RESULT)
                .setSmallIcon(NotificationIcons.PRIMARY)
                .setContentTitle(gameName)
                .setContentText(resultText)
                .setSubText("AS Online")
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(gameName)
                        .bigText("$resultText\n$timeText")
                )
                .setColor(accentColor)
                .setColorized(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setWhen(timestamp)
                .setShowWhen(true)
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setTicker("$gameName: $resultText")
                .setNumber(1)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(longArrayOf(0, 250, 150, 250))

            // The custom expanded view is optional: any exception while building it is logged and
            // leaves the BigText style in place.
            try {
                val views = RemoteViews(ctx.packageName, NotificationLayouts.RESULT)
                views.setTextViewText(NotificationViewIds.TITLE, "AS Online")
                views.setTextViewText(NotificationViewIds.GAME_NAME, gameName)
                views.setTextViewText(NotificationViewIds.TIME, timeText)
                views.setTextViewText(NotificationViewIds.RESULT, resultText)
                if (appIcon != null) {
                    views.setImageViewBitmap(NotificationViewIds.IMAGE, appIcon)
                } else {
                    views.setImageViewResource(NotificationViewIds.IMAGE, NotificationIcons.PRIMARY)
                }
                // Only the expanded view is replaced; the collapsed view keeps the standard title
                // and text.
                builder.setCustomBigContentView(views)
            } catch (e: Exception) {
                Log.e("FCM_DEBUG", "Custom result layout failed — using BigText only", e)
            }

            // If notify throws, a second, minimal builder is posted with the same tag and id. It
            // has no custom view, ticker, sound, vibration or category, and if it fails too, the
            // error is only logged.
            try {
                nm.notify(NOTIF_TAG_RESULT, id, builder.build())
                Log.d("FCM_DEBUG", "Result posted tag=$NOTIF_TAG_RESULT id=$id title=$gameName")
            } catch (e: Exception) {
                Log.e("FCM_DEBUG", "notify failed — retry plain BigText", e)
                try {
                    val plain = NotificationCompat.Builder(ctx, CHANNEL_RESULT)
                        .setSmallIcon(NotificationIcons.PRIMARY)
                        .setContentTitle(gameName)
                        .setContentText(resultText)
                        .setSubText("AS Online")
                        .setStyle(
                            NotificationCompat.BigTextStyle()
                                .setBigContentTitle(gameName)
                                .bigText("$resultText\n$timeText")
                        )
                        .setColor(accentColor)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .build()
                    nm.notify(NOTIF_TAG_RESULT, id, plain)
                } catch (e2: Exception) {
                    Log.e("FCM_DEBUG", "plain result notify also failed", e2)
                }
            }
        }
    }

    /**
     * The new token is only logged; nothing here stores it or sends it anywhere.
     */
    override fun onNewToken(token: String) {
        Log.d("FCM_DEBUG", "FCM token refreshed")
    }

    /* ------------------------------------------------------------------ */
    /* 📩 FCM RECEIVE */
    /* ------------------------------------------------------------------ */

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val topic = extractTopic(remoteMessage)
        Log.d(
            "FCM_DEBUG",
            "FCM received topic=$topic data=$data hasNotification=${remoteMessage.notification != null}",
        )

        // The result branch comes first, and its return ends processing even if posting fails, so
        // flagged messages never reach the main-notification switch.
        if (data.isNotEmpty() && isResultFlagSet(data)) {
            if (!isTopicEnabled(topic, data)) {
                Log.d("FCM_DEBUG", "Result suppressed by notification preferences topic=$topic game_id=${data["game_id"]}")
                return
            }

            // Key fallbacks, for example: data {set_result:"1", title:"X", body:"123"} gives
            // gameName "X" and result "123".
            val gameName = data["game_name"] ?: data["gameName"] ?: data["title"] ?: "Game Result"
            val result = data["result"] ?: data["body"] ?: data["message"] ?: ""
            postResultNotification(gameName, result)
            return
        }

        // The main switch controls every post that isn't a result.
        if (!NotificationPreferences.isMainEnabled(applicationContext)) {
            Log.d("FCM_DEBUG", "Main notifications off — skipping default push")
            return
        }

        val n = remoteMessage.notification
        when {
            // A notification block takes priority over the data map; a missing title comes from
            // the string resource, and a missing body becomes "".
            n != null -> {
                postDefaultNotification(
                    n.title ?: getString(DefaultStrings.DEFAULT_TITLE),
                    n.body ?: "",
                    n.imageUrl?.toString(),
                )
            }
            data.isNotEmpty() -> {
                val title = data["title"] ?: data["game_name"] ?: getString(DefaultStrings.DEFAULT_TITLE)
                val message = data["body"] ?: data["message"] ?: data["result"] ?: ""
                // Nothing is posted only when the title and message are both blank.
                if (title.isNotBlank() || message.isNotBlank()) {
                    postDefaultNotification(title, message, data["image"])
                }
            }
        }
    }
}
