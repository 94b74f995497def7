/*
 * The input kind that changes which keys the letter and symbol boards show.
 */
package com.dorlarex.keyboard.layout

enum class Variant { TEXT, EMAIL, URL, PASSWORD }
