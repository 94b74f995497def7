package com.dorlarex.keyboard.layout

/** A board's rows, top to bottom. */
class Layout(val board: Board, val rows: List<Row>)
