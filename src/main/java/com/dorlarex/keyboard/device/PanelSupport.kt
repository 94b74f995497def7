package com.dorlarex.keyboard.device

import android.os.Build
import java.util.Locale

/**
 * The display the keyboard runs on, read once from [Build]: a description for the log, and
 * whether the device's own system drives the e-ink panel's refresh.
 */
class PanelSupport(val description: String, val managesRefresh: Boolean) {
    companion object {
        /** Makers whose e-ink devices refresh the panel in their own system. */
        private val MANAGED = setOf("onyx", "boyue", "likebook", "bigme", "hisense", "meebook")

        fun detect(): PanelSupport {
            val maker = Build.MANUFACTURER.orEmpty()
            val managed = maker.lowercase(Locale.US) in MANAGED
            return PanelSupport("$maker ${Build.MODEL.orEmpty()}".trim() +
                if (managed) " (e-ink)" else "", managed)
        }
    }
}
