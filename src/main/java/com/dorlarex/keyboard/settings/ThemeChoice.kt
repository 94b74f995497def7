package com.dorlarex.keyboard.settings

/** How the keyboard decides light vs dark. */
enum class ThemeChoice { SYSTEM, LIGHT, DARK }
