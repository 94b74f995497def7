package com.dorlarex.keyboard

import android.app.Activity
import android.graphics.Rect
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import com.dorlarex.keyboard.ime.KeyboardService
import com.dorlarex.keyboard.render.KeyboardView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part, as Android plays it on a phone: the service, its keyboard view below a real
 * EditText in an Activity, the field's connection handed in through the InputMethod interface,
 * and taps at the keys' centres. Used by the tests and by the start ([Try]).
 */
class Harness(
    inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
    imeOptions: Int = 0,
) {
    val service: KeyboardService = Robolectric.buildService(KeyboardService::class.java).create().get()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    val edit = EditText(activity)
    val view = service.onCreateInputView() as KeyboardView
    lateinit var info: EditorInfo

    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(edit)
            addView(view)
        })
        start(inputType, imeOptions)
    }

    /** Focuses the field with these settings and starts the keyboard on it. */
    fun start(inputType: Int, imeOptions: Int = 0) {
        edit.inputType = inputType
        edit.imeOptions = imeOptions
        edit.requestFocus()
        edit.setSelection(edit.length())
        info = EditorInfo()
        // A field of type null gives no connection; Android then hands the keyboard a plain one
        // that sends keys to the view.
        val connection = edit.onCreateInputConnection(info) ?: BaseInputConnection(edit, false)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        service.onStartInputView(info, false)
        idle()
    }

    val text: String get() = edit.text.toString()

    /** Runs the word list's thread and then the main thread, until both are done. */
    fun idle(ms: Long = 0) {
        val field = KeyboardService::class.java.getDeclaredField("thread").apply { isAccessible = true }
        val worker = (field.get(service) as HandlerThread).looper
        repeat(3) {
            shadowOf(worker).idle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Each key's name, as the accessibility nodes give it, with its bounds. */
    fun keys(): List<Pair<String, Rect>> {
        val provider = view.accessibilityNodeProvider
        val host = provider.createAccessibilityNodeInfo(View.NO_ID)!!
        return (0 until host.childCount).map { i ->
            val node = provider.createAccessibilityNodeInfo(i)!!
            val r = Rect().also(node::getBoundsInParent)
            node.contentDescription.toString() to r
        }
    }

    fun state(name: String): String? {
        val i = keys().indexOfFirst { it.first == name }
        return view.accessibilityNodeProvider.createAccessibilityNodeInfo(i)?.stateDescription?.toString()
    }

    fun has(name: String) = keys().any { it.first.equals(name, ignoreCase = name.length == 1) }

    /** Presses at (x, y), holds for [holdMs], and lifts at the same point. */
    fun touch(x: Float, y: Float, holdMs: Long = 0) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(holdMs)
        val up = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0))
        idle(GAP_MS)
    }

    /** Taps the key of this name (a letter in either case). */
    fun tap(name: String, holdMs: Long = 0) {
        val r = keys().first { it.first.equals(name, ignoreCase = name.length == 1) }.second
        touch(r.exactCenterX(), r.exactCenterY(), holdMs)
    }

    /** Taps slot 0, 1 or 2 of the suggestion strip. */
    fun pick(slot: Int) {
        val strip = 44f * view.resources.displayMetrics.density
        touch(view.width * (slot + 0.5f) / 3f, strip / 2f)
    }

    /** Types the text through the keys: Shift for capitals, the symbol boards for symbols. */
    fun type(text: String) {
        for (c in text) {
            when (c) {
                ' ' -> tap("Space")
                '\n' -> tap(keys().first { it.first in ENTER_NAMES }.first)
                else -> {
                    val s = c.toString()
                    for (board in listOf("Letters", "Symbols", "More symbols", "Letters")) {
                        if (has(s)) break
                        if (has(board)) tap(board)
                    }
                    if (c.isLetter() && c.isUpperCase() != (state("Shift") != "off")) tap("Shift")
                    tap(s)
                }
            }
        }
    }

    companion object {
        /** The pause between two taps, as a quick typist leaves it. */
        const val GAP_MS = 120L
        val ENTER_NAMES = setOf("Enter", "Go", "Search", "Send", "Next", "Previous", "Done")
    }
}
