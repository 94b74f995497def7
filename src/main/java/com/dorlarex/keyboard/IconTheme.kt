package com.dorlarex.keyboard

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * Keeps the launcher icon in the system's light or dark mode: the launcher entry is two
 * activity-aliases, and the one that matches the night mode is enabled.
 */
object IconTheme {
    private const val LIGHT = "com.dorlarex.keyboard.LightIcon"
    private const val DARK = "com.dorlarex.keyboard.DarkIcon"

    fun start(context: Context) = configChanged(context, context.resources.configuration)

    fun configChanged(context: Context, config: Configuration) {
        val night = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        enable(context, if (night) DARK else LIGHT, true)
        enable(context, if (night) LIGHT else DARK, false)
    }

    private fun enable(context: Context, alias: String, on: Boolean) {
        val state = if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP keeps the keyboard running while its icon changes.
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context.packageName, alias), state, PackageManager.DONT_KILL_APP,
        )
    }
}
