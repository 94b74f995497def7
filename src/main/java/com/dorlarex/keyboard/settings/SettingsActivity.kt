/*
 * Builds the settings screen in code as one vertical column inside a ScrollView. onCreate creates
 * prefs and column first, because heading, toggle and choice all add to column. Each control
 * starts from the stored value, and its listener writes every change straight back through the
 * Prefs setter. The height slider counts steps rather than percents, and maps a step s to
 * HEIGHT_MIN + s × HEIGHT_STEP.
 */
package com.dorlarex.keyboard.settings

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.dorlarex.keyboard.render.PressFeedback

/**
 * The settings screen: one control per [Prefs] setting, built in code. Each control shows the
 * stored value and writes through the Prefs setter; a showing keyboard applies the change.
 */
class SettingsActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp is converted to pixels; at density 2 this gives 32 px on each side.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }

        heading("Theme")
        // The labels must stay in the order of ThemeChoice's constants, because the stored ordinal
        // picks the checked button and the chosen index picks the constant.
        choice(listOf("System", "Light", "Dark"), prefs.theme.ordinal) {
            prefs.theme = ThemeChoice.values()[it]
        }

        // heading returns its TextView, so the slider's listener can rewrite this label as it
        // moves.
        val height = heading(heightText(prefs.heightPct))
        column.addView(SeekBar(this).apply {
            // SeekBar counts from 0, so max is the number of steps in the range and progress 0
            // stands for HEIGHT_MIN.
            max = (Prefs.HEIGHT_MAX - Prefs.HEIGHT_MIN) / Prefs.HEIGHT_STEP
            // Integer division drops any remainder, so a stored height between steps shows at the
            // step below it.
            progress = (prefs.heightPct - Prefs.HEIGHT_MIN) / Prefs.HEIGHT_STEP
            // The progress is set before the listener is attached, so opening the screen writes
            // nothing back.
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, step: Int, fromUser: Boolean) {
                    prefs.heightPct = Prefs.HEIGHT_MIN + step * Prefs.HEIGHT_STEP
                    height.text = heightText(prefs.heightPct)
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        })

        toggle("Number row", prefs.numberRow) { prefs.numberRow = it }
        toggle("Suggestions", prefs.suggestions) { prefs.suggestions = it }
        toggle("Autocorrect", prefs.autocorrect) { prefs.autocorrect = it }
        toggle("Automatic capitals", prefs.autoCaps) { prefs.autoCaps = it }
        toggle("Double-space period", prefs.doubleSpace) { prefs.doubleSpace = it }
        toggle("Next-word prediction", prefs.predictions) { prefs.predictions = it }
        toggle("Key click", prefs.keyClick) { prefs.keyClick = it }

        heading("Press feedback")
        choice(listOf("Minimal", "Outline", "Invert"), prefs.feedback.ordinal) {
            prefs.feedback = PressFeedback.values()[it]
        }

        setContentView(ScrollView(this).apply { addView(column) })
    }

    private fun heightText(pct: Int) = "Keyboard height: $pct%"

    private fun heading(text: String): TextView =
        TextView(this).apply { this.text = text; textSize = 18f }.also { column.addView(it) }

    private fun toggle(label: String, on: Boolean, set: (Boolean) -> Unit) {
        column.addView(Switch(this).apply {
            text = label
            textSize = 18f
            isChecked = on
            setOnCheckedChangeListener { _, checked -> set(checked) }
        })
    }

    /** One radio button per option, the stored one checked; [set] gets the index chosen. */
    private fun choice(options: List<String>, checked: Int, set: (Int) -> Unit) {
        // Each button gets a generated id, because RadioGroup reports the checked button only by
        // id.
        val group = RadioGroup(this)
        options.forEachIndexed { i, label ->
            group.addView(RadioButton(this).apply { id = View.generateViewId(); text = label })
            // The stored option is checked before the listener is attached at the end, so this
            // does not call set; an out-of-range index leaves every button unchecked.
            if (i == checked) (group.getChildAt(i) as RadioButton).isChecked = true
        }
        // indexOfChild turns the reported id back into the option's position, and that position is
        // the index set receives.
        group.setOnCheckedChangeListener { g, id -> set(g.indexOfChild(g.findViewById(id))) }
        column.addView(group)
    }
}
