package app

import android.content.Context

/**
 * The notification choices that JavaScript saves through NotificationTopicsModule and that
 * MyFirebaseMessagingService reads before it posts. Every switch is on, and no game is disabled,
 * until JavaScript first saves them.
 */
object NotificationPreferences {
    private const val FILE = "notification_preferences"
    private const val KEY_MAIN = "main"
    private const val KEY_GAME = "game"
    private const val KEY_STARLINE = "starline"
    private const val KEY_JACKPOT = "jackpot"
    private const val KEY_DISABLED_GAMES = "disabled_games"
    private const val TOPIC_PREFIX = "/topics/"

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun saveTopicPreferences(context: Context, main: Boolean, game: Boolean, starline: Boolean, jackpot: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_MAIN, main)
            .putBoolean(KEY_GAME, game)
            .putBoolean(KEY_STARLINE, starline)
            .putBoolean(KEY_JACKPOT, jackpot)
            .commit()
    }

    fun isMainEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_MAIN, true)

    fun isStarlineEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_STARLINE, true)

    fun isJackpotEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_JACKPOT, true)

    /** The general result switch is the saved game (market results) switch. */
    fun isGeneralResultEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_GAME, true)

    /** Market results are on and, when there is a game id, that game is not disabled. */
    fun isGameEnabled(context: Context, gameId: String?): Boolean =
        isGeneralResultEnabled(context) && (gameId == null || gameId !in disabledGames(context))

    fun setDisabledGames(context: Context, ids: Set<String>) {
        prefs(context).edit().putStringSet(KEY_DISABLED_GAMES, ids).commit()
    }

    fun setGameEnabled(context: Context, gameId: String, enabled: Boolean) {
        val disabled = disabledGames(context).toMutableSet()
        if (enabled) disabled.remove(gameId) else disabled.add(gameId)
        setDisabledGames(context, disabled)
    }

    /** "/topics/market_result" gives "market_result"; a sender id or null gives null. */
    fun extractTopic(from: String?): String? =
        if (from != null && from.startsWith(TOPIC_PREFIX)) from.removePrefix(TOPIC_PREFIX) else null

    private fun disabledGames(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_DISABLED_GAMES, null) ?: emptySet()
}
