/*
 * Checks each keyboard job end to end: every test builds a Harness, presses keys through the real
 * view, and then reads the EditText's text, its composing span, or the key nodes' names and
 * states. Tests run under Robolectric on a 540x960 dp xhdpi screen. host is assigned at the start
 * of each test, and composing reads the field's composing span start on every access, giving -1
 * when no word is being composed.
 */
package com.dorlarex.keyboard

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.input.InputManager
import android.media.AudioManager
import android.os.SystemClock
import android.text.InputType
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.Switch
import com.dorlarex.keyboard.settings.Prefs
import com.dorlarex.keyboard.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File

/** One test for each of the keyboard's jobs, through the service and its view as Android joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w540dp-h960dp-xhdpi")
class KeyboardJobsTest {

    private val text = InputType.TYPE_CLASS_TEXT
    private val sentences = text or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    private val composing get() = BaseInputConnection.getComposingSpanStart(host.edit.text)
    private lateinit var host: Harness

    @Test
    fun startShowsTheKeyboardUnlessAnExternalKeyboardIsAttached() {
        // The qualifier is set before the service starts, so the configuration already reports an
        // exposed keyboard; the view is expected to show all the same, and to hide only once the
        // external InputDevice below is registered.
        RuntimeEnvironment.setQualifiers("+keysexposed-qwerty")
        host = Harness()
        assertTrue(host.view.height > 0 && host.has("q"))
        assertFalse(host.service.onEvaluateFullscreenMode())
        assertTrue(host.service.onEvaluateInputViewShown())
        val keyboard = InputDevice.Builder().setId(7).setName("usb").setExternal(true).setEnabled(true)
            .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build()
        // Registering the device with the shadow InputManager makes the external, enabled
        // alphabetic keyboard visible to the service.
        shadowOf(host.service.getSystemService(InputManager::class.java)).addInputDevice(keyboard)
        assertFalse(host.service.onEvaluateInputViewShown())
    }

    @Test
    fun typingComposesAWordThatSpaceCommitsAndPasswordsTakeTextStraight() {
        host = Harness(text)
        host.type("ab")
        // A start of 0 means "ab" is still composing from offset 0; the space then commits it and
        // the span is gone.
        assertEquals(0, composing)
        host.type(" ")
        assertEquals("ab ", host.text)
        assertEquals(-1, composing)
        // Restarting on the same EditText keeps "ab "; in a password field the letters are
        // expected to be committed at once, with no composing span.
        host.start(text or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        host.type("cd")
        assertEquals(-1, composing)
        assertEquals("ab cd", host.text)
    }

    @Test
    fun backspaceDeletesClustersSelectionsRepeatsFasterAndSendsDelWithNoText() {
        host = Harness(text)
        // The text ends in two surrogate pairs, four UTF-16 units that a single Delete must remove
        // together, leaving 28 characters.
        host.edit.setText("abcdefghijklmnopqrstuvwxyz a\uD83D\uDC4D\uD83C\uDFFD")
        // Restarting after setText moves the cursor to the end of the new text, where Delete acts.
        host.start(text)
        host.tap("Delete")
        assertEquals("abcdefghijklmnopqrstuvwxyz a", host.text)
        // Offsets 20 to 26 select "uvwxyz", and Delete removes only the selection, leaving 22
        // characters.
        host.edit.setSelection(20, 26)
        host.tap("Delete")
        assertEquals("abcdefghijklmnopqrst a", host.text)

        val key = host.keys().first { it.first == "Delete" }.second
        val down = SystemClock.uptimeMillis()
        fun event(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
            key.exactCenterX(), key.exactCenterY(), 0)
        // Only DOWN is sent, so the key stays held while each idle(600) advances the clock.
        host.view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN))
        host.idle(600)
        // first counts the deletions in the first 600 ms from the 22 characters; second counts the
        // next 600 ms, and it must be larger, so the repeats have to speed up.
        val first = 22 - host.text.length
        host.idle(600)
        val second = 22 - first - host.text.length
        host.view.dispatchTouchEvent(event(MotionEvent.ACTION_UP))
        assertTrue("$first then $second", first >= 2 && second > first)

        host.edit.setText("")
        val keys = mutableListOf<Int>()
        // The listener records key-down codes and returns false, so the field still handles the
        // key; with no text left, Delete must arrive as KEYCODE_DEL.
        host.edit.setOnKeyListener { _, code, e -> if (e.action == KeyEvent.ACTION_DOWN) keys += code; false }
        host.start(text)
        host.tap("Delete")
        assertEquals(listOf(KeyEvent.KEYCODE_DEL), keys)
    }

    @Test
    fun enterMakesANewlineTheFieldsActionOrARawKey() {
        host = Harness(text or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        host.type("a\n")
        assertEquals("a\n", host.text)

        val actions = mutableListOf<Int>()
        host.edit.setOnEditorActionListener { _, id, _ -> actions += id; true }
        // With IME_ACTION_GO and no multi-line flag, the Enter key is expected to be named Go and
        // to send that action, not a newline.
        host.start(text, EditorInfo.IME_ACTION_GO)
        assertTrue(host.has("Go"))
        host.tap("Go")
        assertEquals(listOf(EditorInfo.IME_ACTION_GO), actions)

        val keys = mutableListOf<Int>()
        host.edit.setOnKeyListener { _, code, e -> if (e.action == KeyEvent.ACTION_DOWN) keys += code; true }
        // A TYPE_NULL field has no connection of its own, so Harness hands over a
        // BaseInputConnection and Enter must come as a raw key event; the listener consumes it.
        host.start(InputType.TYPE_NULL)
        host.tap("Enter")
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER), keys)
    }

    @Test
    fun shiftGivesOneCapitalLocksOnADoubleTapAndCapitalisesSentenceStarts() {
        host = Harness(text)
        host.tap("Shift")
        host.type("ab")
        assertEquals("Ab", host.text)
        // After two Shift taps, c and d are pressed with tap rather than type, because type would
        // press Shift to turn lowercase letters back off.
        host.tap("Shift")
        host.tap("Shift")
        assertEquals("caps lock", host.state("Shift"))
        host.tap("c"); host.tap("d")
        assertEquals("AbCD", host.text)

        host.edit.setText("")
        // An empty sentence-caps field starts with Shift on; it drops after one letter, so "hi"
        // gives "Hi".
        host.start(sentences)
        assertEquals("on", host.state("Shift"))
        host.tap("h"); host.tap("i")
        assertEquals("Hi", host.text)
    }

    @Test
    fun boardsFollowTheFieldAndTheNumberRowSetting() {
        host = Harness(text)
        assertFalse(host.has("1"))
        host.tap("Symbols")
        assertTrue(host.has("#"))
        // Space on the symbols board is expected to go back to letters.
        host.tap("Space")
        assertTrue(host.has("q"))
        host.start(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        assertTrue(listOf("5", "-", ".", ",").all(host::has) && !host.has("q"))
        // Without the signed flag, the number board has no minus key.
        host.start(InputType.TYPE_CLASS_NUMBER)
        assertFalse(host.has("-"))
        host.start(InputType.TYPE_CLASS_PHONE)
        assertTrue(host.has("#") && host.has("*"))
        host.start(text or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        assertTrue(host.has("@") && !host.has(","))
        host.start(text or InputType.TYPE_TEXT_VARIATION_URI)
        assertTrue(host.has("/"))
        // A password field shows digits beside the letters even though the number row setting is
        // off.
        host.start(text or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertTrue(host.has("1") && host.has("q"))
        host.start(text)
        // A Prefs write made while the keyboard is showing must change the board once the loopers
        // run.
        Prefs(host.service).numberRow = true
        host.idle()
        assertTrue(host.has("1"))
    }

    @Test
    fun longPressOpensTheAlternatesAndCommitsTheChosenCell() {
        host = Harness(text)
        host.type("ab")
        host.tap("e", holdMs = 600)
        // The cell, not the key, was committed: no "e", and the word was ended by it.
        assertEquals("ab", host.text)
        assertEquals(-1, composing)
        // After the long press the keyboard takes plain taps again, and e joins "ab" with no
        // space.
        host.tap("e")
        assertEquals("abe", host.text)
    }

    @Test
    fun theStripOffersWordsAndAPickTakesPunctuation() {
        host = Harness(text)
        host.type("hel")
        // Slot 0 is the left third of the strip; the picked word must be longer than "hel", start
        // with it, and be followed by a space.
        host.pick(0)
        val word = host.text.trim()
        assertTrue(word, word.length > 3 && word.startsWith("hel", ignoreCase = true) && host.text.endsWith(" "))
        // The comma must go directly after the picked word and be followed by a space.
        host.type(",")
        assertEquals("$word, ", host.text)
    }

    @Test
    fun autocorrectReplacesSlipsAndOneBackspaceBringsBackWhatWasTyped() {
        host = Harness(text)
        host.type("teh i im dont ")
        assertEquals("the I I'm don't ", host.text)
        // One Delete right after a correction restores the typed "dont" and removes the space that
        // triggered it.
        host.tap("Delete")
        assertEquals("the I I'm dont", host.text)
        // Typing the space corrects "dont" again; then the period corrects "teh", and Delete
        // reverts it and drops the period.
        host.type(" teh.")
        host.tap("Delete")
        assertEquals("the I I'm don't teh", host.text)
    }

    @Test
    fun predictionsFollowTheWordAndTheShift() {
        host = Harness(sentences)
        // In an empty sentence-caps field the middle slot is expected to give a capitalised word
        // and a space.
        host.pick(1)
        assertTrue(host.text, host.text.matches(Regex("[A-Z][a-z']* ")))
        host.edit.setText("")
        host.start(text)
        host.type("I ")
        // After "I " in a field with no caps flags, the prediction must be all lowercase.
        host.pick(1)
        assertTrue(host.text, host.text.matches(Regex("I [a-z']+ ")))
    }

    @Test
    fun twoQuickSpacesAfterAWordGiveAPeriod() {
        host = Harness(text)
        // Two spaces after "ok" turn the first into a period: "ok. ".
        host.type("ok  ")
        assertEquals("ok. ", host.text)
    }

    @Test
    fun theSettingsScreenChangesAShowingKeyboard() {
        host = Harness(text)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun control(label: String) = find(screen.window.decorView) { it is CompoundButton && it.text == label }!!
        control("Number row").performClick()
        host.idle()
        assertTrue(host.has("1"))
        (control("Dark") as RadioButton).performClick()
        host.idle()
        // In the dark theme the palette's paper is opaque black.
        assertEquals(0xFF000000.toInt(), host.view.palette.paper)
        assertTrue((control("Number row") as Switch).isChecked)
    }

    @Test
    fun keyClicksPlayTheSoundOfTheKeysKindWhenOn() {
        val played = mutableListOf<Int>()
        val app = RuntimeEnvironment.getApplication()
        // The recording AudioManager is installed before the Harness is built, so the service gets
        // it.
        shadowOf(app).setSystemService(Context.AUDIO_SERVICE, object : AudioManager(app) {
            override fun playSoundEffect(effectType: Int, volume: Float) { played += effectType }
        })
        host = Harness(text)
        host.type("a ")
        assertEquals(emptyList<Int>(), played)
        Prefs(host.service).keyClick = true
        host.idle()
        host.type("a ")
        // A letter is expected to play the standard click, and a space the spacebar sound.
        assertEquals(listOf(AudioManager.FX_KEYPRESS_STANDARD, AudioManager.FX_KEYPRESS_SPACEBAR), played)
    }

    @Test
    fun accessibilityGivesANodePerKeyAndTypesByClickAndByExploration() {
        host = Harness(text)
        assertEquals("off", host.state("Shift"))
        val provider = host.view.accessibilityNodeProvider
        val a = host.keys().indexOfFirst { it.first == "a" }
        // A click action on the node of "a" must type it; Shift is off, so it comes out lowercase.
        provider.performAction(a, AccessibilityNodeInfo.ACTION_CLICK, null)
        host.idle()
        assertEquals("a", host.text)

        val manager = shadowOf(host.view.context.getSystemService(AccessibilityManager::class.java))
        manager.setEnabled(true)
        manager.setTouchExplorationEnabled(true)
        val b = host.keys().first { it.first == "b" }.second
        // The second lift is below the view, over no key, and types nothing.
        val lifts = listOf(b.exactCenterY(), host.view.height + 1f)
        // Each lift becomes a hover enter over b followed by an exit at that lift's y; only the
        // exit over b types.
        for ((action, y) in lifts.flatMap { listOf(MotionEvent.ACTION_HOVER_ENTER to b.exactCenterY(), MotionEvent.ACTION_HOVER_EXIT to it) }) {
            val hover = MotionEvent.obtain(0, 0, action, b.exactCenterX(), y, 0)
            hover.source = InputDevice.SOURCE_TOUCHSCREEN
            host.view.dispatchGenericMotionEvent(hover)
        }
        host.idle()
        assertEquals("ab", host.text)
    }

    @Test
    fun theShownReportSaysWhetherTheKeyboardIsShown() {
        host = Harness(text)
        val file = File(host.service.createDeviceProtectedStorageContext().filesDir, "shown")
        host.service.onWindowShown()
        val shown = file.readText().split(" ")
        // On show, the file holds five space-separated fields beginning with "1" and the process
        // id; on hide it holds only "0" and the id.
        assertEquals(listOf("1", android.os.Process.myPid().toString()), shown.take(2))
        assertEquals(5, shown.size)
        host.service.onWindowHidden()
        assertEquals("0 ${android.os.Process.myPid()}", file.readText())
    }

    @Test
    fun hardwareKeysAndCursorMovesEndTheWord() {
        host = Harness(text)
        host.type("ab")
        // A hardware key must end the word being composed; the field still reads "abcd" at the
        // end, so this event adds no text.
        host.service.onKeyDown(KeyEvent.KEYCODE_X, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X))
        assertEquals(-1, composing)
        host.type("cd")
        assertEquals(2, composing)
        // The cursor moves from 4 to 0 while the candidates span 2 to 4; moving away must end
        // composing and leave the text as it is.
        host.service.onUpdateSelection(4, 4, 0, 0, 2, 4)
        assertEquals(-1, composing)
        assertEquals("abcd", host.text)
    }

    @Test
    fun theDisplayIsLoggedAndTheIconFollowsNightMode() {
        host = Harness(text)
        // The service is expected to log a line starting with "display: " under its tag when it
        // starts.
        assertTrue(ShadowLog.getLogsForTag("BookedKeyboard").any { it.msg.startsWith("display: ") })
        val night = Configuration(host.service.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        }
        // The night-mode configuration must switch the enabled alias from LightIcon to DarkIcon.
        host.service.onConfigurationChanged(night)
        val pm = host.service.packageManager
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(host.service, "com.dorlarex.keyboard.$alias"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("DarkIcon"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LightIcon"))
    }

    /**
     * Searches the view tree depth first and returns the first CompoundButton that matches, or
     * null when none does.
     */
    private fun find(v: View, match: (CompoundButton) -> Boolean): View? = when {
        v is CompoundButton && match(v) -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), match) }
        else -> null
    }
}
