/*
 * Renders a keyboard layout into one custom view and turns touches into calls on an Actions
 * listener. Setters such as setLayout, setHeightScale, setStripShown and navFloor drop the cached
 * Placement and request layout. placementFor then rebuilds it from Geometry.place on the next
 * measure or touch-down, and onDraw and the touch code read it. Each touch-down creates a Finger
 * keyed by pointer id, presses its key, and may post a long-press or Backspace-repeat Runnable;
 * move, up and cancelAll disarm those. A long press may open the alternates Panel, which the same
 * pointer then steers and commits on lift. Accessibility reads the same placement: virtual node
 * ids are indices into placement.keys, and touch exploration types the key under the finger on
 * hover exit.
 */
package com.dorlarex.keyboard.render

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.util.SparseArray
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import com.dorlarex.keyboard.input.EnterKind
import com.dorlarex.keyboard.input.KeyRepeat
import com.dorlarex.keyboard.input.ShiftMode
import com.dorlarex.keyboard.layout.Board
import com.dorlarex.keyboard.layout.Geometry
import com.dorlarex.keyboard.layout.Key
import com.dorlarex.keyboard.layout.KeyKind
import com.dorlarex.keyboard.layout.Layout
import com.dorlarex.keyboard.layout.PlacedKey
import com.dorlarex.keyboard.layout.Placement
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The whole keyboard as one custom view: keys, the suggestion strip and the
 * long-press alternates panel, with one virtual accessibility node per key.
 *
 * Draws only its own dirty regions. Every pointer is its own finger: a
 * second finger never steals from the first.
 */
class KeyboardView(context: Context) : View(context) {

    interface Actions {
        /** Type this key into the field. */
        fun onKey(key: Key)
        /** Backspace press, or a key repeat under a held finger. */
        fun onBackspace(repeat: Boolean)
        /** Long space held; a cancelled long press never arrives here. */
        fun onSpaceHeld()
        /** The long-press alternates panel committed this character. */
        fun onAlternate(text: String)
        /** Strip slot chosen. */
        fun onPick(slot: Int)
        /** Checked when Space goes down; only then is its long press armed. */
        fun canSwitchInputMethod(): Boolean
    }

    /**
     * Every callback goes through this nullable property; while it is null, touches still update
     * the pressed state and the panel but type nothing.
     */
    var actions: Actions? = null

    /**
     * Null until setLayout. While it is null, placementFor returns null, so the view measures zero
     * height, draws nothing and refuses touch-down.
     */
    private var layout: Layout? = null
    /**
     * Setting this to null is how every size-affecting change forces placementFor to rebuild on
     * the next measure or touch-down.
     */
    private var placement: Placement? = null

    /** Minimum bottom padding; the larger of it and the navigation bar inset is used. */
    var navFloor = 0
        set(v) {
            if (v == field) return
            field = v
            // The rebuild passes maxOf(bottomInset, navFloor) to Geometry; e.g. a floor of 24 with
            // an inset of 48 gives 48, and with an inset of 0 gives 24.
            placement = null
            requestLayout()
        }

    var palette: Palette = Palette(false)
        set(p) {
            // Palettes with the same dark flag are treated as equal.
            if (p.dark == field.dark) return
            // A palette only changes colours, so the placement is kept and only a redraw is
            // requested.
            field = p
            invalidate()
        }

    private var heightScale = 1f
    private var bottomInset = 0
    private var stripShown = true
    /**
     * Read by lookOf and press: MINIMAL skips pressed-state redraws, INVERT fills pressed keys,
     * and OUTLINE draws them with the pressed outline width.
     */
    var feedback: PressFeedback = PressFeedback.MINIMAL
    private var shiftMode = ShiftMode.OFF
    private var enterKind = EnterKind.NEWLINE
    /** Strip words, always three once set; an empty string is a blank slot. */
    private var slots: List<String> = emptyList()
    /**
     * Index of the slot drawn in the bold face; -1, or any value outside 0..2, leaves every slot
     * regular.
     */
    private var strongSlot = -1

    /**
     * Captured once at construction; dpf and strokePx scale by it, and it is passed to
     * Geometry.place.
     */
    private val density = resources.displayMetrics.density
    private fun dpf(v: Float) = v * density
    /**
     * Unlike dpf, this follows the user's font scale through the display metrics.
     */
    private fun sp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    /**
     * Read only when a placement is built; onConfigurationChanged drops the cache so that a
     * rotation rebuilds with the new value.
     */
    private fun landscape(): Boolean =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Cached placement for this width, rebuilt when missing or the width changed. */
    private fun placementFor(width: Int): Placement? {
        val current = layout ?: return null
        // Only the width is compared here; every other input invalidates the cache by nulling
        // placement in its setter.
        placement?.takeIf { it.width == width }?.let { return it }
        val placed = Geometry.place(current, width, density, landscape(),
            heightScale, stripShown, maxOf(bottomInset, navFloor))
        placement = placed
        return placed
    }

    /** The view's height is always the placement's, never the parent's. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width is taken from the spec; a missing layout measures as zero height.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, placementFor(width)?.height ?: 0)
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // Only the navigation bar's bottom inset is used.
        val bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        // An unchanged inset is a no-op, so repeated inset dispatches cause no relayout.
        if (bottom != bottomInset) { bottomInset = bottom; placement = null; requestLayout() }
        return insets
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        placement = null
        // Fingers, the pressed set and the panel all hold PlacedKey boxes from the old placement,
        // so they are dropped before it is rebuilt.
        cancelAll()
        requestLayout()
        invalidate()
    }

    fun setLayout(l: Layout) {
        if (l == layout) return
        // For the same reason as a configuration change, touches in progress are cancelled before
        // the new layout's placement replaces the old one.
        layout = l; cancelAll(); placement = null; requestLayout(); invalidate()
    }

    fun setHeightScale(s: Float) {
        if (s == heightScale) return
        heightScale = s
        placement = null; requestLayout()
        invalidate()
    }

    fun setStripShown(shown: Boolean) {
        if (shown == stripShown) return
        stripShown = shown
        placement = null; requestLayout(); invalidate()
    }

    fun setEnterKind(k: EnterKind) {
        if (k == enterKind) return
        // Without a placement nothing is invalidated; the next full draw reads the new kind
        // through enterIcon.
        enterKind = k
        // Geometry is unchanged; only the Enter key's face is.
        placement?.keys?.firstOrNull { it.key.kind == KeyKind.ENTER }?.let { invalidateBox(it.box) }
    }

    fun setShift(mode: ShiftMode) {
        if (mode == shiftMode) return
        // Between one-shot and locked only Shift's glyph changes; to or from
        // off, the letters change case too.
        val faceOnly = (mode != ShiftMode.OFF) == (shiftMode != ShiftMode.OFF)
        shiftMode = mode
        // With no placement there is nothing drawn to refresh, and no accessibility event is sent
        // either.
        val keys = placement?.keys ?: return
        if (faceOnly) {
            keys.firstOrNull { it.key.kind == KeyKind.SHIFT }?.let { invalidateBox(it.box) }
        } else {
            keys.forEach { if (it.key.isLetter || it.key.kind == KeyKind.SHIFT) invalidateBox(it.box) }
        }
        // The Shift key's index in placement.keys is its virtual node id, so the state change is
        // announced on that node.
        keys.indexOfFirst { it.key.kind == KeyKind.SHIFT }.takeIf { it >= 0 }?.let(::a11yChanged)
    }

    fun setStrip(words: List<String>, strong: Int) {
        // Pads or truncates to exactly three; e.g. ["the", "then"] becomes ["the", "then", ""],
        // and a fourth word is dropped.
        val shaped = List(3) { if (it in words.indices) words[it] else "" }
        // The comparison runs after shaping, so an update that shapes to the same slots and bold
        // index causes no redraw.
        if (shaped == slots && strong == strongSlot) return
        slots = shaped; strongSlot = strong
        placement?.strip?.let(::invalidateBox)
    }

    /** How a key's frame is drawn. */
    private enum class Look { OUTLINE, STRONG, PRESSED, FILLED }

    /**
     * These paints are shared by every draw helper, and each helper sets colour, width or size
     * before use; no helper may rely on state left by another.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val tmp = RectF()
    private val metrics = Paint.FontMetrics()

    /** Strokes are whole device pixels, at least one. */
    private fun strokePx(dp: Float): Float = kotlin.math.max(1, (dp * density).roundToInt()).toFloat()

    override fun onDraw(canvas: Canvas) {
        val group = placement ?: return
        // Partial invalidation clips drawing to the dirty box, so filling the paper colour first
        // clears that region before keys are redrawn over it.
        canvas.drawColor(palette.paper)
        group.strip?.let { strip ->
            // A rule along the top edge above the strip.
            fill.color = palette.ink
            canvas.drawRect(0f, 0f, width.toFloat(), strokePx(Tokens.TOP_RULE), fill)
            drawStrip(canvas, strip)
        }
        // Keys come before the panel, so the panel, which can overlap key rows, is painted on top.
        for (key in group.keys) drawKey(canvas, key)
        panel?.let { drawPanel(canvas, it) }
    }

    /**
     * Cases are tested in order. A pressed key under INVERT or OUTLINE overrides the Shift and
     * Enter styling, while under MINIMAL a pressed key falls through and looks unpressed.
     */
    private fun lookOf(k: PlacedKey): Look = when {
        k in pressed && feedback == PressFeedback.INVERT -> Look.FILLED
        k in pressed && feedback == PressFeedback.OUTLINE -> Look.PRESSED
        // Caps lock is drawn filled.
        k.key.kind == KeyKind.SHIFT && shiftMode == ShiftMode.LOCKED -> Look.FILLED
        // Enter, and a one-shot Shift, are emphasized.
        k.key.kind == KeyKind.ENTER ||
            (k.key.kind == KeyKind.SHIFT && shiftMode == ShiftMode.ONE_SHOT) ->
            if (palette.dark) Look.FILLED else Look.STRONG
        else -> Look.OUTLINE
    }

    private fun drawKey(c: Canvas, k: PlacedKey) {
        val look = lookOf(k)
        val radius = dpf(Tokens.CORNER)
        // Outlines are inset by half their stroke so they stay inside the key box.
        val stroke = strokePx(when (look) {
            Look.PRESSED -> Tokens.OUTLINE_PRESSED; Look.STRONG -> Tokens.OUTLINE_STRONG; else -> palette.outlineDp
        })
        val glyph: Int
        // A filled key swaps the glyph colour to paper so the face contrasts with the ink fill.
        if (look == Look.FILLED) {
            fill.color = palette.ink
            c.drawRoundRect(k.box, radius, radius, fill)
            glyph = palette.paper
        } else {
            // E.g. a 3px stroke insets 1.5px and the corner radius shrinks by 1.5px (floored at
            // zero), so the stroke's outer edge follows the key's rounded box.
            tmp.set(k.box); val inset = stroke / 2f; tmp.inset(inset, inset)
            line.color = palette.ink; line.strokeWidth = stroke
            c.drawRoundRect(tmp, kotlin.math.max(0f, radius - inset), kotlin.math.max(0f, radius - inset), line)
            glyph = palette.ink
        }
        drawFace(c, k, glyph)
    }

    private fun drawFace(c: Canvas, k: PlacedKey, color: Int) {
        val key = k.key
        val icon = dpf(Tokens.ICON_BOX)
        when (key.kind) {
            KeyKind.SHIFT -> Icons.draw(c, when (shiftMode) {
                ShiftMode.OFF -> Icon.SHIFT
                ShiftMode.ONE_SHOT -> Icon.SHIFT_ON
                ShiftMode.LOCKED -> Icon.SHIFT_LOCKED
            }, k.box, icon, color)
            KeyKind.BACKSPACE -> Icons.draw(c, Icon.BACKSPACE, k.box, icon, color)
            KeyKind.ENTER -> Icons.draw(c, enterIcon(), k.box, icon, color)
            // Space and gaps draw no face.
            KeyKind.SPACE, KeyKind.GAP -> Unit
            KeyKind.TO_SYMBOLS, KeyKind.TO_LETTERS, KeyKind.TO_MORE_SYMBOLS ->
                label(c, key.label, k.box, Tokens.FUNCTION, color)
            KeyKind.CHAR -> {
                // Uppercasing uses Locale.US rather than the device locale, matching describe and
                // the panel items.
                val face =
                    if (key.isLetter && shiftMode != ShiftMode.OFF) key.label.uppercase(Locale.US)
                    else key.label // symbol keys never change case
                // Number and phone boards use larger labels.
                val size = when {
                    // This 26 is passed to label as sp, like the Tokens sizes; the board check
                    // comes first, so it applies to letters on those boards too.
                    layout?.board == Board.NUMBER || layout?.board == Board.PHONE -> 26f
                    key.isLetter -> Tokens.LETTER
                    else -> Tokens.SYMBOL
                }
                label(c, face, k.box, size, color)
            }
        }
    }

    /**
     * An exhaustive when over EnterKind: a new kind fails to compile until it is handled here and
     * in describe.
     */
    private fun enterIcon() = when (enterKind) {
        EnterKind.NEWLINE -> Icon.RETURN
        EnterKind.NEXT -> Icon.NEXT
        EnterKind.GO -> Icon.GO
        EnterKind.DONE -> Icon.DONE
        EnterKind.SEARCH -> Icon.SEARCH
        EnterKind.SEND -> Icon.SEND
        EnterKind.PREVIOUS -> Icon.PREVIOUS
    }

    private fun label(c: Canvas, s: String, box: RectF, sizeSp: Float, color: Int,
                       bold: Boolean = true) {
        text.typeface = if (bold) Tokens.LABEL else Tokens.TEXT
        text.textSize = sp(sizeSp)
        text.color = color
        // The metrics are read after the size and typeface are set, since they depend on both.
        text.getFontMetrics(metrics)
        // Text is ellipsized to the box width less 8dp. Subtracting half of ascent plus descent
        // centres it vertically; e.g. ascent -30 and descent 8 put the baseline 11px below the box
        // centre.
        c.drawText(
            TextUtils.ellipsize(s, text, box.width() - dpf(8f), TextUtils.TruncateAt.END)
                .toString(),
            box.centerX(), box.centerY() - (metrics.ascent + metrics.descent) / 2f, text)
    }

    // ---- strip ----

    private fun drawStrip(c: Canvas, f: RectF) {
        // An all-empty strip draws nothing.
        if (slots.isEmpty() || slots.none { it.isNotEmpty() }) return
        // The strip is split into three equal cells; slot i covers cell * i to cell * (i + 1) from
        // the strip's left edge.
        val cell = f.width() / 3f
        line.color = palette.ink; line.strokeWidth = strokePx(Tokens.STRIP_DIVIDER)
        // Separators between cells, inset 28% of the strip height top and bottom.
        for (i in 1..2) {
            // Rounding to a whole pixel and adding half a pixel for odd stroke widths keeps the
            // line on exact pixel columns; e.g. a 1px stroke at 300.4 is drawn at x = 300.5.
            val x = (f.left + cell * i).roundToInt() + (line.strokeWidth % 2) * 0.5f
            c.drawLine(x, f.top + f.height() * 0.28f, x, f.bottom - f.height() * 0.28f, line)
        }
        for (i in 0..2) {
            if (slots[i].isEmpty()) continue
            // Each cell starts below the top rule's height, so labels centre in the area under the
            // rule.
            tmp.set(f.left + cell * i, f.top + strokePx(Tokens.TOP_RULE), f.left + cell * (i + 1), f.bottom)
            // One size; long words are ellipsized.
            label(c, slots[i], tmp, Tokens.STRIP_TEXT, palette.ink, bold = i == strongSlot)
        }
    }

    // ---- dirty regions ----

    private val dirty = Rect()

    private fun invalidateBox(f: RectF) {
        // toInt truncates, so the 2px margin on each side also covers fractional edges and
        // antialiased pixels just outside the box.
        dirty.set(f.left.toInt() - 2, f.top.toInt() - 2, f.right.toInt() + 2, f.bottom.toInt() + 2)
        invalidate(dirty)
    }

    // ---- pressed state + touch ----

    private val pressed = HashSet<PlacedKey>()
    /**
     * Keyed by pointer id. Runnables check that their Finger is still the instance stored here, so
     * a removed or replaced finger stops them.
     */
    private val fingers = SparseArray<Finger>()
    /**
     * At most one pending long press per pointer id; disarm removes it from both this map and the
     * view's message queue.
     */
    private val longPress = HashMap<Int, Runnable>()
    /**
     * Only one Backspace repeat runs at a time; startRepeat stops any earlier one first.
     */
    private var repeatRunnable: Runnable? = null
    /**
     * At most one panel is open; its pointer field names the only finger that steers and commits
     * it.
     */
    private var panel: Panel? = null

    /**
     * key is null for a finger that went down on the strip.
     */
    private class Finger(
        val id: Int, val key: PlacedKey?, val downX: Float, val downY: Float,
    ) {
        var done = false        // already committed (typed, held or repeating)
        var cancelled = false   // left the hittable space; nothing will happen
        var repeats = 0
        var stripSlot = -1      // the slot a strip finger is choosing
    }

    private fun press(k: PlacedKey, down: Boolean) {
        // A redraw happens only when set membership actually changes, so a repeated press or
        // release of the same key draws nothing.
        val changed = if (down) pressed.add(k) else pressed.remove(k)
        // MINIMAL feedback draws no pressed state.
        if (changed && feedback != PressFeedback.MINIMAL) invalidateBox(k.box)
    }

    /** A tap that slides off its key never types the key it left. */
    private fun move(f: Finger, x: Float, y: Float) {
        // While a panel is open, its own pointer only moves the selection and never cancels its
        // anchor key.
        panel?.let { if (it.pointer == f.id) { panelPick(it, x, y); return } }
        val key = f.key ?: return
        // A Backspace finger is done from touch-down but still tracked, so sliding off it can stop
        // the repeat.
        if (f.done && key.key.kind != KeyKind.BACKSPACE) return
        // Slop around the key's hit rect before the press is cancelled.
        val slop = key.hit.width() * 0.35f
        // E.g. a hit rect 100px wide and 150px tall tolerates 35px sideways and 52.5px vertically
        // beyond its edges; once cancelled, sliding back does not press the key again.
        val slopY = key.hit.height() * 0.35f
        if (x < key.hit.left - slop || x > key.hit.right + slop ||
            y < key.hit.top - slopY || y > key.hit.bottom + slopY) {
            if (!f.cancelled) {
                f.cancelled = true
                disarm(f)
                press(key, false)
                if (key.key.kind == KeyKind.BACKSPACE) stopRepeat()
            }
        }
    }

    private fun up(f: Finger, x: Float, y: Float) {
        // Disarming first means a pending long press cannot fire after the lift has been handled.
        disarm(f)
        panel?.let { p ->
            if (p.pointer == f.id) {
                panelPick(p, x, y)
                // A selection of -1 (finger outside the panel's band) yields null, so nothing is
                // committed.
                val chosen = p.items.getOrNull(p.selected)
                closePanel()
                f.key?.let { press(it, false) }
                chosen?.let { actions?.onAlternate(it) }
                return
            }
        }
        if (f.stripSlot >= 0) {
            // Lifting outside the slot the finger went down on picks nothing.
            val s = placementFor(width)?.strip ?: return
            // The slot is recomputed with the touch-down formula; e.g. a strip from 0 to 900 puts
            // x = 650 in slot 2, since 650 / 300 truncates to 2.
            if (s.contains(x, y) &&
                ((x - s.left) / (s.width() / 3f)).toInt().coerceIn(0, 2) == f.stripSlot &&
                slots[f.stripSlot].isNotEmpty()) actions?.onPick(f.stripSlot)
            return
        }
        val key = f.key ?: return
        press(key, false)
        // Backspace has already deleted on touch-down, so lifting only stops the repeat.
        if (key.key.kind == KeyKind.BACKSPACE) { stopRepeat(); return }
        if (!f.done && !f.cancelled) typeNow(f)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = e.actionIndex
                val id = e.getPointerId(idx)
                val x = e.getX(idx); val y = e.getY(idx)
                // A new finger down commits any finger still waiting to type.
                for (i in 0 until fingers.size()) {
                    val f = fingers.valueAt(i)
                    if (!f.done && !f.cancelled && panel == null) typeNow(f)
                }
                val group = placementFor(width) ?: return false
                // Ignore touches until the view is laid out at the placement's height.
                if (group.height != height) return false
                val strip = group.strip
                // A touch on a strip with no words is consumed but no finger is tracked, so its
                // lift does nothing.
                if (strip != null && strip.contains(x, y)) {
                    // Nothing commits until lift; the slot is chosen on up.
                    if (slots.any { it.isNotEmpty() }) {
                        Finger(id, null, x, y).apply {
                            stripSlot = (((x - strip.left) / (strip.width() / 3f)).toInt()).coerceIn(0, 2)
                            done = true // no key underneath to type
                        }.also { fingers.put(id, it) }
                    }
                    return true
                }
                // A touch between keys is consumed without tracking a finger.
                val key = group.keyAt(x, y) ?: return true
                val f = Finger(id, key, x, y)
                fingers.put(id, f)
                // onPress runs before the pressed state is drawn or any action fires.
                onPress?.invoke(key.key)
                press(key, true)
                when (key.key.kind) {
                    // Backspace deletes at once; marking the finger done keeps up from typing it
                    // again.
                    KeyKind.BACKSPACE -> { f.done = true; actions?.onBackspace(false); startRepeat(f) }
                    // Space's long press is armed only when switching is possible; otherwise a
                    // Space hold just types a space on lift.
                    KeyKind.SPACE -> if (actions?.canSwitchInputMethod() == true) armLongPress(f)
                    else -> if (key.key.alternates.isNotEmpty()) armLongPress(f)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    // Pointers with no Finger, such as touches between keys, are skipped.
                    fingers.get(e.getPointerId(i))?.let { move(it, e.getX(i), e.getY(i)) }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = e.actionIndex
                val f = fingers.get(e.getPointerId(idx)) ?: return true
                up(f, e.getX(idx), e.getY(idx))
                // The Finger is removed after up, so any Runnable still holding it fails its
                // identity check.
                fingers.remove(f.id)
                return true
            }
            MotionEvent.ACTION_CANCEL -> { cancelAll(); return true }
        }
        return true
    }

    /** Commits the finger's key and marks the finger done. */
    private fun typeNow(f: Finger) {
        val key = f.key ?: return
        f.done = true
        // Disarming before committing keeps the same finger from also firing its long press.
        disarm(f)
        press(key, false)
        actions?.onKey(key.key)
    }

    private fun disarm(f: Finger) {
        longPress.remove(f.id)?.let { removeCallbacks(it) }
    }

    // ---- long press: alternates, or the switcher on Space ----

    private fun armLongPress(f: Finger) {
        val r = Runnable {
            // The Runnable removes its own map entry; the identity check guards against a pointer
            // id that was reused by a newer finger.
            longPress.remove(f.id)
            val key = f.key
            if (fingers.get(f.id) != f || f.done || f.cancelled || key == null) return@Runnable
            if (key.key.kind == KeyKind.SPACE) {
                f.done = true // the hold spoke; the same finger must not also type
                press(key, false)
                actions?.onSpaceHeld()
            } else openPanel(key, f.id)
        }
        longPress[f.id] = r
        // E.g. with LONG_PRESS_MS at 380, this fires 380ms after touch-down unless move, up,
        // typeNow or cancelAll disarms it first.
        postDelayed(r, LONG_PRESS_MS)
    }

    /** Called on every key touch-down, before the pressed state is drawn. */
    var onPress: ((Key) -> Unit)? = null

    // ---- panel: painted inside the keyboard's own view ----

    private class Panel(
        val anchor: PlacedKey, val items: List<String>,
        val cells: List<RectF>, val box: RectF, var selected: Int,
        val pointer: Int,
    )

    private fun openPanel(k: PlacedKey, pointer: Int) {
        val group = placement ?: return
        val items = k.key.alternates.map {
            // Letter alternates follow the shift state.
            if (k.key.isLetter && shiftMode != ShiftMode.OFF) it.uppercase(Locale.US) else it
        }
        if (items.isEmpty()) return
        // Cells are at least as wide as the key, and about a unit wide.
        val cellWidth = maxOf(k.box.width(), group.unitPx - dpf(Tokens.KEY_GAP_H))
        val h = k.box.height()
        val pad = dpf(Tokens.SIDE_PAD)
        /**
         * E.g. a width of 1080, a pad of 16 and cells 100 wide allow (1048 / 100) = 10 columns,
         * capped at the item count, so 4 items use 4 columns.
         */
        val cols = kotlin.math.max(1, ((width - 2 * pad) / cellWidth).toInt()).coerceAtMost(items.size)
        /**
         * Ceiling division: 12 items at 10 columns need 2 rows.
         */
        val rows = (items.size + cols - 1) / cols
        val w = cols * cellWidth
        val ht = rows * h
        /**
         * The panel is centred over the key, then clamped within the side padding; e.g. key centre
         * 40, w 300 and pad 16 give left 16 instead of -110.
         */
        val left = (k.box.centerX() - w / 2f).coerceIn(pad, width - pad - w)
        /**
         * The panel sits 4dp above the key; clamping at zero can make it overlap the key row when
         * rows do not fit above.
         */
        val top = (k.box.top - dpf(4f) - ht).coerceAtLeast(0f)
        val box = RectF(left.roundToInt().toFloat(), top.roundToInt().toFloat(),
            (left + w).roundToInt().toFloat(), (top + ht).roundToInt().toFloat())
        /**
         * Cells fill row by row: item i sits in column i % cols and row i / cols.
         */
        val cells = items.indices.map { i ->
            val cx = box.left + (i % cols) * cellWidth
            val cy = box.top + (i / cols) * h
            RectF(cx, cy, cx + cellWidth, cy + h)
        }
        // The first alternate starts selected.
        panel = Panel(k, items, cells, box, 0, pointer)
        invalidateBox(box)
    }

    private fun closePanel() {
        val p = panel ?: return
        panel = null
        invalidateBox(p.box)
    }

    /** Selects the cell nearest the finger; too far above or below selects nothing. */
    private fun panelPick(p: Panel, x: Float, y: Float) {
        // The band reaches a key height below the anchor and above the panel.
        val slack = p.anchor.box.height()
        // E.g. with an anchor 150px tall, a finger more than 150px below the anchor or 150px above
        // the panel selects nothing.
        val out = y > p.anchor.box.bottom + slack || y < p.box.top - slack
        // Vertical distance counts for less than horizontal.
        val pick = if (out) null else p.cells.indices.minByOrNull { i ->
            val c = p.cells[i]
            // E.g. a cell 30px away sideways and 40px vertically scores 30 + 24 = 54, beating a
            // cell on the finger's row 60px away sideways.
            kotlin.math.abs(c.centerX() - x) + 0.6f * kotlin.math.abs(c.centerY() - y)
        }
        val next = pick ?: -1
        if (next != p.selected) {
            p.selected = next
            invalidateBox(p.box)
        }
    }

    private fun drawPanel(c: Canvas, p: Panel) {
        val radius = dpf(Tokens.CORNER)
        fill.color = palette.paper
        // The paper fill hides the keys underneath the panel's box.
        c.drawRoundRect(p.box, radius, radius, fill)
        p.items.forEachIndexed { i, s ->
            val cell = p.cells[i]
            if (i == p.selected) {
                // The selected cell is drawn inverted.
                fill.color = palette.ink
                tmp.set(cell); tmp.inset(dpf(3f), dpf(3f))
                c.drawRoundRect(tmp, radius, radius, fill)
                label(c, s, cell, Tokens.POPUP_TEXT, palette.paper)
            } else {
                label(c, s, cell, Tokens.POPUP_TEXT, palette.ink)
            }
        }
        // Panel outline.
        val sw = strokePx(Tokens.POPUP_OUTLINE)
        tmp.set(p.box); val offset = sw / 2f; tmp.inset(offset, offset)
        line.color = palette.ink; line.strokeWidth = sw
        // The outline is drawn last so that the selected cell's fill cannot cover it.
        c.drawRoundRect(tmp, radius, radius, line)
    }

    /**
     * Used by configuration and layout changes, ACTION_CANCEL and detach; it is also public.
     * Clearing fingers makes any Runnable that slipped through fail its identity check.
     */
    fun cancelAll() {
        for (i in 0 until fingers.size()) {
            disarm(fingers.valueAt(i))
        }
        fingers.clear()
        stopRepeat()
        closePanel()
        if (pressed.isNotEmpty()) {
            // The pressed keys are copied before clearing, so their boxes can still be redrawn
            // unpressed.
            val prior = pressed.toList()
            pressed.clear()
            if (feedback != PressFeedback.MINIMAL) {
                prior.forEach { invalidateBox(it.box) }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Removing the pending callbacks first keeps no Runnable firing into a detached view.
        cancelAll()
        super.onDetachedFromWindow()
    }

    private fun startRepeat(f: Finger) {
        stopRepeat()
        // Each run reschedules itself: the nth repeat waits KeyRepeat.delayBefore(n) after the
        // previous step, the first after the touch-down's own delete.
        val r = object : Runnable {
            override fun run() {
                // Repeat while the same finger still holds Backspace.
                if (fingers.get(f.id) !== f || f.cancelled) return
                f.repeats += 1
                actions?.onBackspace(true)
                postDelayed(this, KeyRepeat.delayBefore(f.repeats + 1))
            }
        }
        repeatRunnable = r
        postDelayed(r, KeyRepeat.delayBefore(1))
    }

    private fun stopRepeat() {
        repeatRunnable?.let(::removeCallbacks)
        repeatRunnable = null
    }

    // ---- accessibility: one virtual node per placed key ----

    private val a11y: AccessibilityManager? = context.getSystemService(AccessibilityManager::class.java)
    /**
     * Index in placement.keys of the hovered or focused virtual node, or -1 when none.
     */
    private var hovered = -1

    private val provider = object : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
            val group = placement
            if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
                val info = AccessibilityNodeInfo(this@KeyboardView)
                onInitializeAccessibilityNodeInfo(info)
                // Child ids are plain indices into placement.keys, so they refer to different keys
                // once the layout or placement changes.
                group?.keys?.indices?.forEach { info.addChild(this@KeyboardView, it) }
                return info
            }
            // An id beyond the current key list yields no node.
            val placed = group?.keys?.getOrNull(virtualViewId) ?: return null
            val info = AccessibilityNodeInfo(this@KeyboardView, virtualViewId)
            info.setParent(this@KeyboardView)
            info.packageName = context.packageName
            info.className = KEY_CLASS
            info.contentDescription = describe(placed.key)
            if (placed.key.kind == KeyKind.SHIFT) {
                info.stateDescription = shiftState()
            }
            // Parent bounds are the key box truncated to whole pixels; screen bounds add the
            // view's on-screen origin.
            val rect = Rect(placed.box.left.toInt(), placed.box.top.toInt(),
                placed.box.right.toInt(), placed.box.bottom.toInt())
            info.setBoundsInParent(rect)
            val origin = IntArray(2)
            getLocationOnScreen(origin)
            rect.offset(origin[0], origin[1])
            info.setBoundsInScreen(rect)
            info.isClickable = true
            info.isEnabled = true
            info.isVisibleToUser = true
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
            // Only the node currently recorded in hovered offers clearing focus; every other node
            // offers taking it.
            info.addAction(if (hovered == virtualViewId)
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
            return info
        }

        override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            if (virtualViewId == AccessibilityNodeProvider.HOST_VIEW_ID) {
                return this@KeyboardView.performAccessibilityAction(action, arguments)
            }
            val placed = placement?.keys?.getOrNull(virtualViewId) ?: return false
            when (action) {
                AccessibilityNodeInfo.ACTION_CLICK -> {
                    // A click goes through performKey, just like a tap or an explored lift, with
                    // no long press or repeat.
                    performKey(placed.key)
                    sendVirtual(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED)
                    return true
                }
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                    hovered = virtualViewId
                    sendVirtual(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    return true
                }
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                    if (hovered == virtualViewId) hovered = -1
                    sendVirtual(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
                    return true
                }
            }
            return false
        }
    }

    /**
     * Character keys are spoken with the same case the face shows while Shift is on, and gap keys
     * get an empty description.
     */
    fun describe(key: Key): String = when (key.kind) {
        KeyKind.SHIFT -> "Shift"
        KeyKind.BACKSPACE -> "Delete"
        KeyKind.ENTER -> when (enterKind) {
            EnterKind.NEWLINE -> "Enter"
            EnterKind.GO -> "Go"
            EnterKind.SEARCH -> "Search"
            EnterKind.SEND -> "Send"
            EnterKind.NEXT -> "Next"
            EnterKind.PREVIOUS -> "Previous"
            EnterKind.DONE -> "Done"
        }
        KeyKind.SPACE -> "Space"
        KeyKind.GAP -> ""
        KeyKind.TO_SYMBOLS -> "Symbols"
        KeyKind.TO_LETTERS -> "Letters"
        KeyKind.TO_MORE_SYMBOLS -> "More symbols"
        KeyKind.CHAR ->
            if (key.isLetter && shiftMode != ShiftMode.OFF) key.label.uppercase(Locale.US)
            else key.label
    }

    /**
     * Used as the Shift node's state description, next to its fixed "Shift" description.
     */
    private fun shiftState(): String = when (shiftMode) {
        ShiftMode.OFF -> "off"
        ShiftMode.ONE_SHOT -> "on"
        ShiftMode.LOCKED -> "caps lock"
    }

    /** Announces a state change (Shift's) on the key's virtual node. */
    private fun a11yChanged(index: Int) {
        // With no accessibility service enabled, no event is built.
        if (a11y == null || !a11y.isEnabled) return
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        event.setSource(this, index)
        event.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION
        event.packageName = context.packageName
        parent?.requestSendAccessibilityEvent(this, event)
    }

    private fun sendVirtual(index: Int, type: Int) {
        // hovered -1 and lookups that found no key both arrive here as a negative index and send
        // nothing.
        if (a11y == null || !a11y.isEnabled || index < 0) return
        val event = AccessibilityEvent(type)
        event.setSource(this, index)
        event.packageName = context.packageName
        event.className = KEY_CLASS
        placement?.keys?.getOrNull(index)?.let {
            event.text.add(describe(it.key))
            event.contentDescription = describe(it.key)
        }
        parent?.requestSendAccessibilityEvent(this, event)
    }

    /** Under touch exploration, lifting off a hovered key types it. */
    override fun dispatchHoverEvent(e: MotionEvent): Boolean {
        if (a11y?.isTouchExplorationEnabled != true) return super.dispatchHoverEvent(e)
        val group = placement ?: return true
        // index is -1 when no key lies under the hover point, including gaps between keys.
        val index = group.keyAt(e.x, e.y)?.let { group.keys.indexOf(it) } ?: -1
        when (e.actionMasked) {
            MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_ENTER -> {
                val previous = hovered
                if (index != previous) {
                    // Exit is sent for the old node before enter for the new one.
                    sendVirtual(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT)
                    hovered = index
                    sendVirtual(index, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
                }
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                // The key typed is the one under the hover-exit position, which may differ from
                // the last recorded hovered index.
                val lifted = group.keys.getOrNull(index)
                sendVirtual(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT)
                hovered = -1
                lifted?.let { performKey(it.key) }
            }
        }
        return true
    }

    private fun performKey(key: Key) {
        when (key.kind) {
            // Backspace deletes once, and a gap does nothing.
            KeyKind.BACKSPACE -> actions?.onBackspace(false)
            KeyKind.GAP -> Unit
            else -> actions?.onKey(key)
        }
    }

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = provider

    companion object {
        /**
         * This class name is reported for every key node and event.
         */
        private const val KEY_CLASS = "android.inputmethodservice.Keyboard\$Key"
        /**
         * Public, so other code can read the long-press delay this view uses.
         */
        const val LONG_PRESS_MS = 380L
    }

}
