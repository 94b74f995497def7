/*
 * Builds the keyboard's panels as immutable rows of keys, where each key's flex sets its width
 * relative to the other keys in its row. `of` picks a builder by board. `LayoutOptions` decides
 * whether the letters board gets a digits row, what the bottom row holds for email and URL input,
 * and which sign and decimal keys fill the number pad's side column. The phone pad ignores the
 * options entirely.
 */
package com.dorlarex.keyboard.layout

// Panels are frozen data so the renderer and hit-testing can iterate them directly.
private const val NUMBER_ROW_SHARE = 0.84f

object Layouts {

  /**
   * Only PHONE is built without options, so it always looks the same.
   */
  fun of(board: Board, o: LayoutOptions): Layout = when (board) {
    Board.LETTERS -> letters(o)
    Board.SYMBOLS -> symbols(o)
    Board.MORE_SYMBOLS -> moreSymbols(o)
    Board.NUMBER -> number(o)
    Board.PHONE -> phone()
  }

  /**
   * A single shared row instance, kept shorter than a normal row by NUMBER_ROW_SHARE.
   */
  private val digitsRow = Row(
    "1234567890".map { Key(KeyKind.CHAR, it.toString(), alternates = Alternates.digit(it)) },
    height = NUMBER_ROW_SHARE,
  )

  /**
   * Without `alt`, keys get no long-press alternates.
   */
  private fun chars(s: String, alt: (Char) -> List<String> = { emptyList() }) =
    s.map { Key(KeyKind.CHAR, it.toString(), alternates = alt(it)) }

  private fun bottomRow(variant: Variant, switchLabel: String, switchKind: KeyKind): Row {
    // The slot beside space types "@" for EMAIL and "/" for URL. Every other variant, PASSWORD
    // included, gets a comma with alternates.
    val comma = if (variant == Variant.EMAIL) Key(KeyKind.CHAR, "@") else if (variant == Variant.URL) Key(KeyKind.CHAR, "/") else Key(KeyKind.CHAR, ",", alternates = Alternates.COMMA)
    val period = when (variant) {
      // Email and URL periods offer domain alternates instead of punctuation.
      Variant.EMAIL, Variant.URL -> Key(KeyKind.CHAR, ".", alternates = Alternates.DOMAINS)
      else -> Key(KeyKind.CHAR, ".", alternates = Alternates.PERIOD)
    }
    return Row(listOf(
      Key(switchKind, switchLabel, flex = 1.5f),
      comma,
      Key(KeyKind.SPACE, flex = 4.5f),
      period,
      Key(KeyKind.ENTER, flex = 2f),
    ))
  }

  fun letters(o: LayoutOptions): Layout {
    val rows = mutableListOf<Row>()
    // PASSWORD adds the digits row even when `numberRow` is off.
    if (o.numberRow || o.variant == Variant.PASSWORD) rows.add(digitsRow)
    rows += Row(chars("qwertyuiop") { Alternates.letter(it) })
    rows += Row(buildList {
      // Half-width gaps on both sides centre the nine-key row under the ten-key row above it.
      add(Key(KeyKind.GAP, flex = 0.5f))
      addAll(chars("asdfghjkl") { Alternates.letter(it) })
      add(Key(KeyKind.GAP, flex = 0.5f))
    })
    rows += Row(buildList {
      add(Key(KeyKind.SHIFT, flex = 1.5f))
      addAll(chars("zxcvbnm") { Alternates.letter(it) })
      add(Key(KeyKind.BACKSPACE, flex = 1.5f))
    })
    rows += bottomRow(o.variant, "?123", KeyKind.TO_SYMBOLS)
    return Layout(Board.LETTERS, rows)
  }

  fun symbols(o: LayoutOptions): Layout = Layout(Board.SYMBOLS, listOf(
    Row(chars("1234567890") { Alternates.digit(it) }),
    Row(chars("@#\$_&-+()/") { Alternates.symbol(it) }),
    Row(listOf(Key(KeyKind.TO_MORE_SYMBOLS, "=\\<", flex = 1.5f)) +
        chars("*\"':;!?") { Alternates.symbol(it) } + Key(KeyKind.BACKSPACE, flex = 1.5f)),
    bottomRow(if (o.variant == Variant.PASSWORD) Variant.TEXT else o.variant, "ABC", KeyKind.TO_LETTERS),
  ))

  fun moreSymbols(o: LayoutOptions): Layout = Layout(Board.MORE_SYMBOLS, listOf(
    Row(chars("~`|•√π÷×¶∆")),
    Row(chars("£¥€¢^°={}\\") { Alternates.symbol(it) }),
    Row(listOf(Key(KeyKind.TO_SYMBOLS, "?123", flex = 1.5f)) +
        chars("%©®™✓[]") { Alternates.symbol(it) } + Key(KeyKind.BACKSPACE, flex = 1.5f)),
    bottomRow(if (o.variant == Variant.PASSWORD) Variant.TEXT else o.variant, "ABC", KeyKind.TO_LETTERS),
  ))

  fun number(o: LayoutOptions): Layout {
    val side = mutableListOf<String>()
    // Side keys keep this order, one per row from the top: with both flags on, the rows get "-",
    // ".", ",".
    if (o.signed) side.add("-")
    if (o.decimal) { side.add("."); side.add(",") }
    // Digit keys widen to fill the row when there is no side column.
    val digitFlex = if (side.isEmpty()) 10f / 3f else 2.8f
    fun key(f: Float, t: String) = Key(KeyKind.CHAR, t, flex = f)
    fun numberRow(keysAcross: List<Key>, sideIndex: Int): Row {
      var keys = keysAcross
      if (side.isNotEmpty()) {
        // A row past the end of `side` gets a gap of the same width, so the columns stay aligned.
        // With only `decimal`, rows 3 and 4 get gaps.
        val s = side.getOrNull(sideIndex)
        keys = keys + (if (s != null) Key(KeyKind.CHAR, s, flex = 1.6f) else Key(KeyKind.GAP, flex = 1.6f))
      }
      return Row(keys)
    }
    return Layout(Board.NUMBER, listOf(
      numberRow(listOf(key(digitFlex, "1"), key(digitFlex, "2"), key(digitFlex, "3")), 0),
      numberRow(listOf(key(digitFlex, "4"), key(digitFlex, "5"), key(digitFlex, "6")), 1),
      numberRow(listOf(key(digitFlex, "7"), key(digitFlex, "8"), key(digitFlex, "9")), 2),
      numberRow(listOf(Key(KeyKind.BACKSPACE, flex = digitFlex), key(digitFlex, "0"), Key(KeyKind.ENTER, flex = digitFlex)), 3),
    ))
  }

  fun phone(): Layout {
    // Three digit keys at 2.8 plus a 1.6 function key make every row 10 wide.
    fun k(t: String, alt: List<String> = emptyList()) = Key(KeyKind.CHAR, t, flex = 2.8f, alternates = alt)
    return Layout(Board.PHONE, listOf(
      Row(listOf(k("1"), k("2"), k("3"), Key(KeyKind.CHAR, "-", flex = 1.6f, alternates = listOf("(", ")", "/", ".")))),
      Row(listOf(k("4"), k("5"), k("6"), Key(KeyKind.SPACE, flex = 1.6f))),
      Row(listOf(k("7"), k("8"), k("9"), Key(KeyKind.BACKSPACE, flex = 1.6f))),
      Row(listOf(k("*", listOf(",")), k("0", listOf("+")), k("#", listOf(";")), Key(KeyKind.ENTER, flex = 1.6f))),
    ))
  }
}
