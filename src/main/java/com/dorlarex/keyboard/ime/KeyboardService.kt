package com.dorlarex.keyboard.ime

import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.hardware.input.InputManager
import android.inputmethodservice.InputMethodService
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.dorlarex.keyboard.IconTheme
import com.dorlarex.keyboard.device.PanelSupport
import com.dorlarex.keyboard.input.FieldInfo
import com.dorlarex.keyboard.input.NextContext
import com.dorlarex.keyboard.input.SuggestionResult
import com.dorlarex.keyboard.input.TypingController
import com.dorlarex.keyboard.layout.Board
import com.dorlarex.keyboard.layout.Key
import com.dorlarex.keyboard.layout.KeyKind
import com.dorlarex.keyboard.layout.Layout
import com.dorlarex.keyboard.layout.LayoutOptions
import com.dorlarex.keyboard.layout.Layouts
import com.dorlarex.keyboard.render.KeyboardView
import com.dorlarex.keyboard.render.Palette
import com.dorlarex.keyboard.settings.Prefs
import com.dorlarex.keyboard.settings.ThemeChoice
import com.dorlarex.keyboard.suggest.NextWords
import com.dorlarex.keyboard.suggest.Suggester
import com.dorlarex.keyboard.suggest.WordList
import java.io.File

/**
 * The input method service: shows the keyboard view and passes its
 * keys on.
 *
 * Writing lives in [TypingController]; this class owns the view.
 * The word list is read on a background thread, and suggestions
 * start working once it is ready.
 */
class KeyboardService : InputMethodService(), TypingController.Host,
    KeyboardView.Actions, SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var prefs: Prefs
    private val controller = TypingController(this)

    private var view: KeyboardView? = null
    private var port: ConnectionPort? = null

    // The word list behind the strip, read and queried on a
    // background thread.
    private val main = Handler(Looper.getMainLooper())
    private val thread = HandlerThread("suggest").apply { start() }
    private val worker = Handler(thread.looper)
    @Volatile private var suggester: Suggester? = null
    @Volatile private var nextWords: NextWords? = null
    private var loading = false

    // The words on the strip, by slot.
    private var stripWords: List<String> = emptyList()

    // Layouts built so far, by board and options.
    private val layouts = HashMap<Pair<Board, LayoutOptions>, Layout>()

    // The display we are on, detected once.
    private val panel = PanelSupport.detect()

    private val devices = object : InputManager.InputDeviceListener {
        // Registered with the main handler, so these callbacks run on the main thread.
        override fun onInputDeviceAdded(deviceId: Int) = updateInputViewShown()
        override fun onInputDeviceRemoved(deviceId: Int) = updateInputViewShown()
        override fun onInputDeviceChanged(deviceId: Int) = updateInputViewShown()
    }

    // System sound effects for key clicks.
    private val audio by lazy { getSystemService(AudioManager::class.java) }
    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        prefs.store.registerOnSharedPreferenceChangeListener(this)
        IconTheme.start(this)
        getSystemService(InputManager::class.java)
            ?.registerInputDeviceListener(devices, main)
        Log.i(TAG, "display: ${panel.description}" +
            if (panel.managesRefresh) ", refresh managed there" else "")
    }

    override fun onDestroy() {
        prefs.store.unregisterOnSharedPreferenceChangeListener(this)
        getSystemService(InputManager::class.java)
            ?.unregisterInputDeviceListener(devices)
        // Messages already due on the worker still run before the thread stops.
        thread.quitSafely()
        super.onDestroy()
    }

    override fun onCreateInputView(): View =
        KeyboardView(this).also {
            it.actions = this
            view = it
            applyLook()
        }

    /**
     * Shows the on-screen keyboard unless a real, enabled, external
     * alphabetic keyboard is attached. [devices] asks Android to
     * re-evaluate whenever one is added, removed or changed.
     */
    override fun onEvaluateInputViewShown(): Boolean =
        super.onEvaluateInputViewShown() || !realKeyboardAttached()

    private fun realKeyboardAttached(): Boolean {
        val input = getSystemService(InputManager::class.java) ?: return false
        return input.inputDeviceIds.any { id ->
            val device = input.getInputDevice(id) ?: return@any false
            // Virtual and built-in devices never count, only an enabled external alphabetic
            // keyboard.
            !device.isVirtual && device.isExternal &&
                device.isEnabled && device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
        }
    }

    private fun night(): Boolean = when (prefs.theme) {
        ThemeChoice.LIGHT -> false
        ThemeChoice.DARK -> true
        ThemeChoice.SYSTEM ->
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * The height of the navigation bar at the bottom of the screen,
     * or 0 if it cannot be read.
     */
    private fun navFloor(): Int = try {
        // A missing WindowManager or unreadable insets fall to the catch and give 0. The tappable
        // element inset is included with the navigation bar's.
        getSystemService(WindowManager::class.java)!!.currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(
            WindowInsets.Type.navigationBars() or
                WindowInsets.Type.tappableElement(),
        ).bottom
    } catch (_: Exception) { 0 }

    private fun applyLook() {
        val v = view ?: return
        v.navFloor = navFloor()
        val night = night()
        v.palette = Palette(night)
        v.setHeightScale(prefs.heightPct / 100f)
        v.setStripShown(prefs.suggestions || prefs.predictions)
        v.feedback = prefs.feedback
        // Every key press is handed to the click when it is enabled.
        v.onPress = if (prefs.keyClick) { { k: Key -> click(k) } } else null

        // The window's frame takes the paper's colour, and the
        // navigation bar's icons are made dark on a light palette.
        window?.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(v.palette.paper))
            // The mask limits the change to the light navigation bar flag; passing 0 clears it.
            w.insetsController?.setSystemBarsAppearance(
                if (night) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        }

        v.setLayout(layoutFor(controller.board))
        v.setShift(controller.shift.mode)
        v.setEnterKind(controller.field.enter)
    }

    /**
     * A system key sound matching the kind of key.
     */
    private fun click(k: Key) {
        val effect = when (k.kind) {
            KeyKind.SPACE -> AudioManager.FX_KEYPRESS_SPACEBAR
            KeyKind.BACKSPACE -> AudioManager.FX_KEYPRESS_DELETE
            KeyKind.ENTER -> AudioManager.FX_KEYPRESS_RETURN
            else -> AudioManager.FX_KEYPRESS_STANDARD
        }
        // Sound failures are ignored, and a missing AudioManager plays nothing.
        runCatching { audio?.playSoundEffect(effect, CLICK_VOLUME) }
    }

    private fun layoutFor(board: Board): Layout {
        val field = controller.field
        val options = LayoutOptions(
            prefs.numberRow,
            field.variant,
            field.signed,
            field.decimal,
        )
        // The field's variant, signed and decimal flags are part of the key, so a new field needs
        // no clearing.
        return layouts.getOrPut(board to options) { Layouts.of(board, options) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLook()
        IconTheme.configChanged(this, newConfig)
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // Any setting may change numberRow, so every cached layout is dropped and rebuilt on
        // demand.
        layouts.clear()
        controller.updateSettings(prefs.typing())
        applyLook()
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // A new field starts with no known caret line.
        lineTop = -1
        lineBottom = -1
        // Ask for the caret's position now and on every change.
        try {
            currentInputConnection?.requestCursorUpdates(
                InputConnection.CURSOR_UPDATE_IMMEDIATE or
                    InputConnection.CURSOR_UPDATE_MONITOR,
            )
        } catch (_: Exception) {
        }
        val field = FieldInfo.from(info)
        // One port is created on first use and reused for every later field.
        val port = this.port ?: ConnectionPort(this).also { this.port = it }
        // The caret position the field opened with, or -1 when it
        // opened with a selection or without a known position.
        val opened = if (info != null && info.initialSelStart >= 0 &&
                info.initialSelStart == info.initialSelEnd) info.initialSelStart else -1
        controller.start(port, field, prefs.typing(), opened)
        applyLook()

        val wanted = field.suggestions && (prefs.suggestions || prefs.predictions)
        // The word list is read only when a field first wants suggestions or predictions.
        if (wanted) loadWords()
    }

    /** The caret's line from the last anchor update, top and bottom of
     *  it on the screen, or -1 when not known. */
    private var lineTop = -1
    private var lineBottom = -1

    /**
     * Writes whether the keyboard is shown, with the process id, the
     * keys' top on the screen and the caret's line, to a file in
     * device-protected storage.
     */
    private fun reportShown(shown: Boolean) {
        // The keys' top on the screen, or -1 while the view has no size.
        val top = if (shown) view?.let {
            val at = IntArray(2)
            it.getLocationOnScreen(at)
            // A view with no height yet reports -1 for its top.
            if (it.height > 0) at[1] else -1
        } ?: -1 else -1
        // The file is one line: "1 pid keysTop caretTop caretBottom" while shown, for example "1
        // 4321 1500 820 880", or "0 pid" once hidden.
        val text = if (shown) "1 ${android.os.Process.myPid()} $top $lineTop $lineBottom"
        else "0 ${android.os.Process.myPid()}"
        try {
            // Device-protected storage can be read before the user unlocks the device. Each report
            // overwrites the file, and a failed write is ignored.
            File(createDeviceProtectedStorageContext().filesDir, "shown").writeText(text)
        } catch (_: Exception) {
        }
    }

    override fun onUpdateCursorAnchorInfo(info: CursorAnchorInfo?) {
        super.onUpdateCursorAnchorInfo(info)
        info ?: return
        // A caret inside an invisible region with no top keeps the previous line unchanged.
        if ((info.insertionMarkerFlags and CursorAnchorInfo
                .FLAG_HAS_INVISIBLE_REGION) != 0 && info.insertionMarkerTop.isNaN()) return
        val top = info.insertionMarkerTop
        val bottom = info.insertionMarkerBottom
        // NaN values and a line with no height are ignored.
        if (top.isNaN() || bottom.isNaN() || bottom <= top) return

        // Map to screen coordinates.
        val pts = floatArrayOf(0f, top, 0f, bottom)
        // The matrix maps view-local points to screen points; without one they stay local. Only
        // the y values are used.
        info.matrix?.mapPoints(pts)
        // toInt() drops the fraction, so a sub-pixel move does not trigger a new report.
        val t = pts[1].toInt(); val b = pts[3].toInt()

        // Report again only when the caret's line has moved.
        if (t == lineTop && b == lineBottom) return
        lineTop = t; lineBottom = b
        // A hidden keyboard's "0" report is never overwritten by a caret move.
        if (isInputViewShown) reportShown(true)
    }

    override fun onWindowShown() {
        super.onWindowShown()
        reportShown(true)
        // Report once more a moment later, when the view has been laid
        // out and its position on the screen has settled.
        view?.postDelayed({ if (isInputViewShown) reportShown(true) }, 250)
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        reportShown(false)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        view?.cancelAll()
        // finish() also runs from onFinishInput, so it may be called twice for one field.
        controller.finish()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        controller.finish()
        super.onFinishInput()
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(
            oldSelStart, oldSelEnd, newSelStart, newSelEnd,
            candidatesStart, candidatesEnd,
        )
        controller.onSelection(newSelStart, newSelEnd, candidatesStart, candidatesEnd)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Any key that is not a system key counts as typing on a
        // hardware keyboard.
        if (event != null && !event.isSystem) controller.onHardwareKey()
        return super.onKeyDown(keyCode, event)
    }

    /**
     * How many times the word list has been read this run, so that a
     * test can see how often it is loaded.
     */
    internal var wordListReads = 0
        private set
    internal val wordsReady: Boolean get() = suggester != null

    private fun loadWords() {
        // The guard stops a second read while one is queued. Because loading is cleared after a
        // failed read too, the next field that wants suggestions tries again, and wordListReads
        // counts every attempt.
        if (suggester != null || loading) return
        loading = true
        wordListReads++
        worker.post {
            val began = SystemClock.elapsedRealtime()
            try {
                val list = assets.open("dict/en.wl").use { input ->
                    WordList.load(input)
                }
                suggester = Suggester(list)
                Log.i(TAG, "word list: ${list.size} words in " +
                    "${SystemClock.elapsedRealtime() - began} ms")
                // The next-word table is read against the word list.
                // If it cannot be read, the strip never predicts.
                try {
                    val table = assets.open("dict/en.ng").use { ng ->
                        NextWords.load(ng, list)
                    }
                    nextWords = table
                    Log.i(TAG, "next words: ${table.size} keys")
                } catch (error: Exception) {
                    Log.w(TAG, "next-word table could not be read: " +
                        error.javaClass.simpleName)
                }
            } catch (error: Exception) {
                // Without the list the strip stays blank and the rest of
                // the keyboard carries on.
                Log.w(TAG, "word list could not be read: ${error.javaClass.simpleName}")
            }
            // The flag is cleared on the main thread, the only thread that reads or writes it.
            // Predictions are refreshed once the tables may be set, even when the read failed.
            main.post {
                loading = false
                controller.refreshPredictions()
            }
        }
    }

    override fun lookUp(seq: Int, word: String) {
        // Both settings are read here on the main thread, so the worker never touches prefs or the
        // controller.
        val correct = prefs.autocorrect && controller.field.autoCorrect
        worker.post {
            // Before the word list is ready the request is dropped and no result is posted for
            // this seq.
            val s = suggester ?: return@post
            val words = s.suggest(word, 3)
            val fix = if (correct) s.autocorrection(word) else null
            main.post {
                // The seq comes back unchanged with the result.
                controller.onSuggestions(SuggestionResult(seq, word, words.map { it.text }, fix))
            }
        }
    }

    override fun predict(seq: Int, context: NextContext) {
        worker.post {
            // Without the next-word table no prediction is posted for this seq.
            val table = nextWords ?: return@post
            val words = table.after(
                context.previous,
                context.sentenceStart,
                context.afterComma,
                3,
                context.before,
                context.previousOpensSentence,
            )
            main.post {
                controller.onPredictions(seq, words)
            }
        }
    }

    override fun showSuggestions(result: SuggestionResult?) {
        val v = view ?: return
        // Nothing to show: clear the strip.
        if (result == null || (result.words.isEmpty() && result.autocorrection == null)) {
            stripWords = emptyList()
            // -1 marks no slot as highlighted.
            v.setStrip(emptyList(), -1)
            return
        }
        val fix = result.autocorrection
        // With an autocorrection, the typed word goes left, the
        // correction in the middle and the best other word right.
        // Otherwise the best word takes the middle slot.
        val slots = if (fix != null) {
            // The third slot takes the first suggestion that differs, ignoring case, from both the
            // correction and the typed word, or stays empty. Typed "teh", correction "the", words
            // ["the", "ten", "tea"] give ["teh", "the", "ten"].
            val third = result.words.firstOrNull { !it.equals(fix, true) && !it.equals(result.word, true) }.orEmpty()
            listOf(result.word, fix, third)
        } else listOf(
            result.words.getOrElse(1) { "" },
            result.words.getOrElse(0) { "" },
            result.words.getOrElse(2) { "" },
        )
        stripWords = slots
        // Slot 1, the correction, is highlighted only when there is one.
        v.setStrip(slots, if (fix != null) 1 else -1)
    }

    override fun onKey(key: Key) {
        when (key.kind) {
            KeyKind.CHAR -> controller.onChar(key.text)
            KeyKind.SPACE -> controller.onSpace()
            KeyKind.ENTER -> controller.onEnter()
            KeyKind.BACKSPACE -> controller.onBackspace(false)
            KeyKind.SHIFT -> controller.onShift()
            KeyKind.TO_SYMBOLS -> controller.onBoard(Board.SYMBOLS)
            KeyKind.TO_LETTERS -> controller.onBoard(Board.LETTERS)
            KeyKind.TO_MORE_SYMBOLS -> controller.onBoard(Board.MORE_SYMBOLS)
            KeyKind.GAP -> {}
        }
    }

    override fun onBackspace(repeat: Boolean) = controller.onBackspace(repeat)

    override fun onAlternate(text: String) = controller.onChar(text)

    override fun onPick(slot: Int) {
        // A slot outside the strip or an empty slot commits nothing.
        val word = stripWords.getOrNull(slot) ?: return
        if (word.isNotEmpty()) controller.onPick(word)
    }

    override fun onSpaceHeld() {
        getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
    }

    override fun canSwitchInputMethod(): Boolean = shouldOfferSwitchingToNextInputMethod()

    /**
     * Uptime stops while the device is in deep sleep.
     */
    override fun now(): Long = SystemClock.uptimeMillis()

    override fun shiftChanged() { view?.setShift(controller.shift.mode) }

    override fun boardChanged() {
        val v = view ?: return
        v.setLayout(layoutFor(controller.board))
        v.setEnterKind(controller.field.enter)
        v.setShift(controller.shift.mode)
    }

    /**
     * The keyboard never switches to fullscreen mode, even in landscape.
     */
    override fun onEvaluateFullscreenMode() = false

    companion object {
        private const val TAG = "BookedKeyboard"
        private const val CLICK_VOLUME = 0.3f
    }
}
