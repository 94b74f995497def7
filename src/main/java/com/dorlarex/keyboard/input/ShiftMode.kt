package com.dorlarex.keyboard.input

/** The shift/caps modes (OFF, ONE_SHOT, LOCKED). See [ShiftState]. */
enum class ShiftMode { OFF, ONE_SHOT, LOCKED }
