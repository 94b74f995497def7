package com.dorlarex.keyboard.layout

/** Which boards the keyboard switches between. */
enum class Board { LETTERS, SYMBOLS, MORE_SYMBOLS, NUMBER, PHONE }
