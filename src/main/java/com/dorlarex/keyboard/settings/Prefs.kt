package com.dorlarex.keyboard.settings

import android.content.Context
import android.content.SharedPreferences
import com.dorlarex.keyboard.input.TypingSettings
import com.dorlarex.keyboard.render.PressFeedback

/**
 * Persisted preferences, stored in device-protected storage so the keyboard works before the
 * user unlocks (Direct Boot).
 */
class Prefs(context: Context) {

    /**
     * Device-protected storage is a separate file from the app's normal preferences.
     */
    val store: SharedPreferences =
        context.createDeviceProtectedStorageContext().getSharedPreferences("keyboard", Context.MODE_PRIVATE)

    /**
     * Unknown or missing names fall back to SYSTEM, since valueOf throws for names not in the
     * enum.
     */
    var theme: ThemeChoice
        get() = runCatching { ThemeChoice.valueOf(store.getString("theme", null) ?: "SYSTEM") }.getOrDefault(ThemeChoice.SYSTEM)
        set(v) { store.edit().putString("theme", v.name).apply() }

    /** Keyboard height in percent, clamped to HEIGHT_MIN..HEIGHT_MAX. */
    var heightPct: Int
        get() = store.getInt("height", 100).coerceIn(HEIGHT_MIN, HEIGHT_MAX)
        set(v) { store.edit().putInt("height", v.coerceIn(HEIGHT_MIN, HEIGHT_MAX)).apply() }

    var numberRow: Boolean
        get() = store.getBoolean("number_row", false)
        set(v) { store.edit().putBoolean("number_row", v).apply() }

    var suggestions: Boolean
        get() = store.getBoolean("suggestions", true)
        set(v) { store.edit().putBoolean("suggestions", v).apply() }

    var autocorrect: Boolean
        get() = store.getBoolean("autocorrect", true)
        set(v) { store.edit().putBoolean("autocorrect", v).apply() }

    var autoCaps: Boolean
        get() = store.getBoolean("auto_caps", true)
        set(v) { store.edit().putBoolean("auto_caps", v).apply() }

    var doubleSpace: Boolean
        get() = store.getBoolean("double_space", true)
        set(v) { store.edit().putBoolean("double_space", v).apply() }

    /**
     * Stored under the next_words key, not predictions.
     */
    var predictions: Boolean
        get() = store.getBoolean("next_words", true)
        set(v) { store.edit().putBoolean("next_words", v).apply() }

    var keyClick: Boolean
        get() = store.getBoolean("key_click", false)   // default off
        set(v) { store.edit().putBoolean("key_click", v).apply() }

    /** Defaults to OUTLINE. */
    var feedback: PressFeedback
        get() = runCatching { PressFeedback.valueOf(store.getString(FEEDBACK, null) ?: DEFAULT_FEEDBACK.name) }.getOrDefault(DEFAULT_FEEDBACK)
        set(v) { store.edit().putString(FEEDBACK, v.name).apply() }

    /**
     * Snapshot of the current values; later changes need a fresh call.
     */
    fun typing() = TypingSettings(
        autoCaps = autoCaps,
        doubleSpacePeriod = doubleSpace,
        autocorrect = autocorrect,
        suggestions = suggestions,
        predictions = predictions,
    )

    /**
     * Keys here must match the literals in the accessors, or stored values go unread.
     */
    companion object {
        const val THEME = "theme"
        const val HEIGHT = "height"
        // Height is clamped on read and write, so a stored 150 reads as 125 and 60 as 80.
        const val HEIGHT_MIN = 80
        const val HEIGHT_MAX = 125
        const val HEIGHT_STEP = 5
        const val NUMBER_ROW = "number_row"
        const val SUGGESTIONS = "suggestions"
        const val AUTOCORRECT = "autocorrect"
        const val AUTO_CAPS = "auto_caps"
        const val DOUBLE_SPACE = "double_space"
        const val NEXT_WORDS = "next_words"
        const val KEY_CLICK = "key_click"
        const val FEEDBACK = "press_feedback"
        // Also used when the stored name no longer matches a PressFeedback constant.
        val DEFAULT_FEEDBACK = PressFeedback.OUTLINE
    }
}
