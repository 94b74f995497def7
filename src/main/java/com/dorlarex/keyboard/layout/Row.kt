/*
 * Holds one row of keys and its height relative to a normal row.
 */
package com.dorlarex.keyboard.layout

class Row(val keys: List<Key>, val height: Float = 1f)
