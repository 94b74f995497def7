package com.dorlarex.keyboard.ime

import android.inputmethodservice.InputMethodService
import com.dorlarex.keyboard.input.EditorPort

/**
 * The service's current input connection as an [EditorPort]. The connection is read at each
 * call, so one port serves every field; with no connection a call does nothing.
 */
class ConnectionPort(private val service: InputMethodService) : EditorPort {
    private val ic get() = service.currentInputConnection

    override fun beginBatch() { ic?.beginBatchEdit() }
    override fun endBatch() { ic?.endBatchEdit() }
    override fun setComposingText(text: CharSequence) { ic?.setComposingText(text, 1) }
    override fun finishComposingText() { ic?.finishComposingText() }
    override fun commitText(text: String) { ic?.commitText(text, 1) }
    override fun deleteBefore(count: Int) { ic?.deleteSurroundingText(count, 0) }
    override fun textBeforeCursor(count: Int): String? = ic?.getTextBeforeCursor(count, 0)?.toString()
    override fun selectedText(): String? = ic?.getSelectedText(0)?.toString()
    override fun sendKey(keyCode: Int) = service.sendDownUpKeyEvents(keyCode)
    override fun performEditorAction(actionId: Int) { ic?.performEditorAction(actionId) }
    override fun capsMode(reqModes: Int): Int = ic?.getCursorCapsMode(reqModes) ?: 0
}
