package com.dorlarex.keyboard.layout

import android.graphics.RectF

/** Geometry of a placed board plus a hit-tester. */
class Placement(
  val keys: List<PlacedKey>,
  val strip: RectF?,
  val width: Int,
  val height: Int,
  val unitPx: Float,
) {
  /** Returns the first key whose hit area contains the point, or null. */
  fun keyAt(x: Float, y: Float): PlacedKey? {
    // First match wins, so where hit areas overlap, list order picks the key.
    for (k in keys) {
      if (k.hit.contains(x, y)) return k
    }
    return null
  }
}
