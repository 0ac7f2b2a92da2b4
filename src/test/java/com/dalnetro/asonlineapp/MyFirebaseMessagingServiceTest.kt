/*
 * Robolectric tests of how MyFirebaseMessagingService turns incoming messages into notifications.
 * Result messages go on the result channel with a custom layout and follow the switches and
 * disabled games that JavaScript saves. Other messages post default notifications unless the main
 * switch is off, and an image fetched over HTTP or from a file gives a picture style. Nothing
 * posts without the permission or with notifications turned off, and a new token is only logged.
 * Each test builds a RemoteMessage itself, hands it to onMessageReceived and reads the result back
 * from the NotificationManager's active notifications.
 */
package com.dalnetro.asonlineapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import android.service.notification.StatusBarNotification
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Lazy, so the service is set up only when a test first uses it, after grantPosting has run.
     */
    private val service by lazy { Robolectric.setupService(MyFirebaseMessagingService::class.java) }

    @Before
    fun grantPosting() {
        // Granted before each test because nothing posts without POST_NOTIFICATIONS, as
        // nothingIsPostedWithoutPermissionOrWhenDisabled shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The default sender is a plain id with no /topics/ prefix, so extractTopic gives null and any
     * topic must come from the data.
     */
    private fun receive(
        data: Map<String, String> = emptyMap(),
        from: String? = "1234567890",
        notification: RemoteMessage.Notification? = null,
    ) = service.onMessageReceived(RemoteMessage(from, data, notification))

    /**
     * set_result "1" marks the message as a result; callers add the rest of the data.
     */
    private fun result(vararg pairs: Pair<String, String>) = mapOf("set_result" to "1", *pairs)

    private fun posted() = nm.activeNotifications.toList()

    private fun StatusBarNotification.extra(key: String) = notification.extras.getCharSequence(key)?.toString()

    @Test
    fun resultMessagePostsOnTheResultChannelWithItsLayout() {
        // An old v2 channel is created first; posting a result must delete it and use v3.
        nm.createNotificationChannel(NotificationChannel("result_channel_v2", "Old", NotificationManager.IMPORTANCE_DEFAULT))
        // The blank result is shown as "Result declared".
        receive(result("game_name" to "Kalyan", "result" to " "))

        val sbn = posted().single()
        assertEquals("ratan_result", sbn.tag)
        assertEquals("result_channel_v3", sbn.notification.channelId)
        assertEquals("Kalyan", sbn.extra(Notification.EXTRA_TITLE))
        assertEquals("Result declared", sbn.extra(Notification.EXTRA_TEXT))
        assertEquals(R.layout.notification_result, sbn.notification.bigContentView.layoutId)
        assertNull(nm.getNotificationChannel("result_channel_v2"))
        // Tapping opens MainActivity with the game name and the result as extras.
        val tap = shadowOf(sbn.notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("Kalyan", tap.getStringExtra("game_name"))
        assertEquals("Result declared", tap.getStringExtra("result"))
    }

    @Test
    fun resultsFollowTheChoicesSavedByJavaScript() {
        // The arguments are main, game, starline, jackpot, so starline is off here and game 7 is
        // disabled below.
        JavaScript.call { syncTopics(true, true, false, true, it) }
        JavaScript.call { syncDisabledGames(JavaScript.array("7"), it) }
        // Starline is off, so S is dropped, while J on jackpot posts.
        receive(result("game_name" to "S"), from = "/topics/starline_results")
        receive(result("game_name" to "J"), from = "/topics/jackpot_result")
        // Game 7 is disabled, so M7 is dropped. M8 gives its id under gameId and posts.
        receive(result("game_name" to "M7", "game_id" to "7"), from = "/topics/market_result")
        receive(result("game_name" to "M8", "gameId" to "8"), from = "/topics/market_result")
        // U7 comes with no topic path, names game 7 and is left out as well.
        receive(result("game_name" to "U7", "topic" to "other", "game_id" to "7"))
        // Now game results are off and starline is on. G, a result marked by setResult "true", is
        // dropped, while S2 posts because fcm_topic in the data names starline_results.
        JavaScript.call { syncTopics(true, false, true, true, it) }
        receive(mapOf("setResult" to "true", "game_name" to "G"))
        receive(result("game_name" to "S2", "fcm_topic" to "starline_results"))

        assertEquals(setOf("J", "M8", "S2"), posted().map { it.extra(Notification.EXTRA_TITLE) }.toSet())
    }

    @Test
    fun otherMessagesPostDefaultNotifications() {
        receive(notification = RemoteMessage.Notification(null, "Hello", null))
        receive(mapOf("title" to "News", "body" to "Body"))
        // A blank title with an empty body posts nothing, and the first message takes the default
        // title "AS Online".
        receive(mapOf("title" to " ", "body" to ""))

        val posted = posted()
        // Both share the tag ratan_default, so they must differ in id for both to stay active.
        assertEquals(listOf("ratan_default", "ratan_default"), posted.map { it.tag })
        assertEquals(setOf("default"), posted.map { it.notification.channelId }.toSet())
        assertEquals(
            setOf("AS Online" to "Hello", "News" to "Body"),
            posted.map { it.extra(Notification.EXTRA_TITLE) to it.extra(Notification.EXTRA_TEXT) }.toSet(),
        )
    }

    @Test
    fun mainSwitchOffLeavesOnlyResults() {
        // With main off, the notification message and the titled data message post nothing, and
        // only the result posts.
        JavaScript.call { syncTopics(false, true, true, true, it) }
        receive(notification = RemoteMessage.Notification("Title", "Body", null))
        receive(mapOf("title" to "News"))
        receive(result("game_name" to "Kalyan"))

        assertEquals(listOf("ratan_result"), posted().map { it.tag })
    }

    @Test
    fun imageThatDownloadsMakesAPictureNotification() {
        val png = app.resources.openRawResource(R.mipmap.ic_launcher).readBytes()
        val loopback = InetAddress.getLoopbackAddress()
        // Port 0 binds a free loopback port. The server stops only after receive returns, so the
        // download has to finish inside onMessageReceived.
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        server.createContext("/image.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val url = Uri.parse("http://${loopback.hostAddress}:${server.address.port}/image.png")
            receive(notification = RemoteMessage.Notification("Offer", "Look", url))
        } finally {
            server.stop(0)
        }

        // EXTRA_TEMPLATE names the style class, so BigPictureStyle shows that the image was
        // decoded and attached.
        val template = posted().single().notification.extras.getString(Notification.EXTRA_TEMPLATE)
        assertEquals(Notification.BigPictureStyle::class.java.name, template)
    }

    @Test
    fun imageIsClosedOnceFetched() {
        val image = File.createTempFile("image", ".png").apply { deleteOnExit() }
        image.writeBytes(app.resources.openRawResource(R.mipmap.ic_launcher).use { it.readBytes() })
        receive(notification = RemoteMessage.Notification("Offer", "Look", Uri.fromFile(image)))

        val template = posted().single().notification.extras.getString(Notification.EXTRA_TEMPLATE)
        assertEquals(Notification.BigPictureStyle::class.java.name, template)
        // /proc/self/fd lists this process's open file descriptors and exists only on systems such
        // as Linux; the image must not be among them after receive.
        val openFiles = File("/proc/self/fd").listFiles()!!.map { it.canonicalPath }
        assertFalse(image.canonicalPath in openFiles)
    }

    @Test
    fun nothingIsPostedWithoutPermissionOrWhenDisabled() {
        // With the permission denied, neither message posts.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive(notification = RemoteMessage.Notification("Title", "Body", null))
        receive(result("game_name" to "Kalyan"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission back but notifications disabled in the manager, still nothing posts.
        shadowOf(nm).setNotificationsEnabled(false)
        receive(notification = RemoteMessage.Notification("Title", "Body", null))
        receive(result("game_name" to "Kalyan"))

        assertTrue(posted().isEmpty())
    }

    @Test
    fun newTokenIsOnlyLogged() {
        service.onNewToken("token")

        assertTrue(posted().isEmpty())
        assertTrue(ShadowLog.getLogsForTag("FCM_DEBUG").any { it.msg == "FCM token refreshed" })
    }
}
