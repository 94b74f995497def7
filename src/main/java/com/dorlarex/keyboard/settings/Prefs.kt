/*
 * Keeps keyboard settings in one SharedPreferences file in device-protected storage. Each property
 * reads its stored value with a default on every get, and writes it asynchronously through apply()
 * on every set. Enum settings are stored by name and parsed back, falling back to a default when
 * the value is missing or not a valid constant. typing() bundles five of the flags into a
 * TypingSettings for the input side.
 */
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
     * The store is public, so other code can read or write it directly using the companion keys.
     */
    val store: SharedPreferences =
        context.createDeviceProtectedStorageContext().getSharedPreferences("keyboard", Context.MODE_PRIVATE)

    /**
     * valueOf throws on an unknown stored name; runCatching turns that into SYSTEM. A missing
     * value is also treated as "SYSTEM".
     */
    var theme: ThemeChoice
        get() = runCatching { ThemeChoice.valueOf(store.getString(THEME, null) ?: "SYSTEM") }.getOrDefault(ThemeChoice.SYSTEM)
        set(v) { store.edit().putString(THEME, v.name).apply() }

    /** Keyboard height in percent, clamped to HEIGHT_MIN..HEIGHT_MAX. */
    var heightPct: Int
        get() = store.getInt(HEIGHT, 100).coerceIn(HEIGHT_MIN, HEIGHT_MAX)
        set(v) { store.edit().putInt(HEIGHT, v.coerceIn(HEIGHT_MIN, HEIGHT_MAX)).apply() }

    var numberRow: Boolean
        get() = store.getBoolean(NUMBER_ROW, false)
        set(v) { store.edit().putBoolean(NUMBER_ROW, v).apply() }

    /**
     * Suggestions, autocorrect, auto-caps, double-space and predictions all default to true when
     * never set.
     */
    var suggestions: Boolean
        get() = store.getBoolean(SUGGESTIONS, true)
        set(v) { store.edit().putBoolean(SUGGESTIONS, v).apply() }

    var autocorrect: Boolean
        get() = store.getBoolean(AUTOCORRECT, true)
        set(v) { store.edit().putBoolean(AUTOCORRECT, v).apply() }

    var autoCaps: Boolean
        get() = store.getBoolean(AUTO_CAPS, true)
        set(v) { store.edit().putBoolean(AUTO_CAPS, v).apply() }

    var doubleSpace: Boolean
        get() = store.getBoolean(DOUBLE_SPACE, true)
        set(v) { store.edit().putBoolean(DOUBLE_SPACE, v).apply() }

    /**
     * This property is stored under the NEXT_WORDS key ("next_words"), not under a key named after
     * the property.
     */
    var predictions: Boolean
        get() = store.getBoolean(NEXT_WORDS, true)
        set(v) { store.edit().putBoolean(NEXT_WORDS, v).apply() }

    var keyClick: Boolean
        get() = store.getBoolean(KEY_CLICK, false)   // default off
        set(v) { store.edit().putBoolean(KEY_CLICK, v).apply() }

    /** Defaults to OUTLINE. */
    var feedback: PressFeedback
        get() = runCatching { PressFeedback.valueOf(store.getString(FEEDBACK, null) ?: DEFAULT_FEEDBACK.name) }.getOrDefault(DEFAULT_FEEDBACK)
        set(v) { store.edit().putString(FEEDBACK, v.name).apply() }

    /**
     * Reads the five flags at call time, so the result does not change if the settings change
     * later. Theme, height, number row, key click and feedback are not included.
     */
    fun typing() = TypingSettings(
        autoCaps = autoCaps,
        doubleSpacePeriod = doubleSpace,
        autocorrect = autocorrect,
        suggestions = suggestions,
        predictions = predictions,
    )

    /**
     * The keys the values are stored under, and the bounds of the height.
     */
    companion object {
        // These strings are the persisted keys; renaming one leaves previously saved values unread
        // and falls back to defaults.
        const val THEME = "theme"
        const val HEIGHT = "height"
        // heightPct clamps on both write and read. For example, setting 130 stores 125, and an
        // out-of-range stored value reads back clamped; the default of 100 is inside the range.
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
        val DEFAULT_FEEDBACK = PressFeedback.OUTLINE
    }
}
