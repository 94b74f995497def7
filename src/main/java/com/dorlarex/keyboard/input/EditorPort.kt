package com.dorlarex.keyboard.input

/** The text field as [TypingController] writes to it and reads from it. */
interface EditorPort {
    fun beginBatch()
    fun endBatch()
    fun setComposingText(text: CharSequence)
    fun finishComposingText()
    fun commitText(text: String)
    fun deleteBefore(count: Int)
    fun textBeforeCursor(count: Int): String?
    fun selectedText(): String?
    fun sendKey(keyCode: Int)
    fun performEditorAction(actionId: Int)
    /** The caps modes of [reqModes] that are in effect at the cursor, 0 for none. */
    fun capsMode(reqModes: Int): Int
}
