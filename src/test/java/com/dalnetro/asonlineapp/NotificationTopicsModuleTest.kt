/*
 * Robolectric tests of NotificationTopicsModule driven through JavaScript.call. Each method must
 * resolve with true and leave NotificationPreferences and the Firebase topic subscriptions as
 * JavaScript asked.
 */
package com.dalnetro.asonlineapp

import app.NotificationPreferences
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationTopicsModuleTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun syncTopicsSavesTheChoicesAndSubscribesToMatch() {
        // The arguments are main, game, starline, jackpot. The second call replaces the first, so
        // the switches turned off, starline's among them, are unsubscribed, and only market_result
        // and jackpot_result remain.
        assertEquals(true, JavaScript.call { syncTopics(true, false, true, false, it) })
        assertEquals(true, JavaScript.call { syncTopics(false, true, false, true, it) })

        assertEquals(setOf("market_result", "jackpot_result"), FirebaseMessaging.getInstance().topics)
        assertFalse(NotificationPreferences.isMainEnabled(app))
        assertTrue(NotificationPreferences.isGeneralResultEnabled(app))
        assertFalse(NotificationPreferences.isStarlineEnabled(app))
        assertTrue(NotificationPreferences.isJackpotEnabled(app))
    }

    @Test
    fun syncDisabledGamesReplacesTheSetWithTrimmedIds() {
        JavaScript.call { syncDisabledGames(JavaScript.array("1"), it) }
        // The new list replaces the old set, so game 1 is enabled again. Ids are trimmed before
        // they are stored, so " 7" disables 7 while " 7" itself stays enabled.
        assertEquals(true, JavaScript.call { syncDisabledGames(JavaScript.array(" 7", "7", "", null), it) })

        assertFalse(NotificationPreferences.isGameEnabled(app, "7"))
        assertTrue(NotificationPreferences.isGameEnabled(app, "1"))
        assertTrue(NotificationPreferences.isGameEnabled(app, " 7"))
    }

    @Test
    fun setGameEnabledTurnsOneGameOffAndBackOn() {
        // Only the named id changes, so game 8 stays enabled; passing true removes 7 from the
        // disabled set again.
        assertEquals(true, JavaScript.call { setGameEnabled("7", false, it) })
        assertFalse(NotificationPreferences.isGameEnabled(app, "7"))
        assertTrue(NotificationPreferences.isGameEnabled(app, "8"))

        JavaScript.call { setGameEnabled("7", true, it) }
        assertTrue(NotificationPreferences.isGameEnabled(app, "7"))
    }
}
