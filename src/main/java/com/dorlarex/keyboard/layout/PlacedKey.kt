package com.dorlarex.keyboard.layout

import android.graphics.RectF

/** A rendered key: its model, a centered `box` (drawn), and an expanded `hit`
    area (touch) used by `keyAt`. */
class PlacedKey(val key: Key, val box: RectF, val hit: RectF, val row: Int)
