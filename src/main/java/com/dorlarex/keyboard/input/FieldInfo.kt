/*
 * Turns the host's EditorInfo into the flags the keyboard acts on, falling back to a plain text
 * field when there is no info. from splits inputType with the InputType masks into class,
 * variation and flags, then picks the board from the class, the variant from the variation and the
 * Enter kind from the imeOptions action. Several fields are derived from others: password outranks
 * every other variant, and autoCorrect needs both suggestions and the TEXT variant.
 */
package com.dorlarex.keyboard.input

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.dorlarex.keyboard.layout.Board
import com.dorlarex.keyboard.layout.Variant

/** What the keyboard needs to know of the field being edited; `FieldInfo()` is a plain text field. */
data class FieldInfo(
    val board: Board = Board.LETTERS,
    val variant: Variant = Variant.TEXT,
    val signed: Boolean = false,
    val decimal: Boolean = false,
    val password: Boolean = false,
    /** A field of type null, which wants raw key events. */
    val raw: Boolean = false,
    val suggestions: Boolean = true,
    val autoCorrect: Boolean = true,
    val autoCaps: Boolean = false,
    val multiLine: Boolean = false,
    val enter: EnterKind = EnterKind.NEWLINE,
    val actionId: Int = EditorInfo.IME_ACTION_UNSPECIFIED,
    val inputType: Int = InputType.TYPE_CLASS_TEXT,
) {
    companion object {
        /**
         * A null EditorInfo yields the defaults, the same as a TEXT_CLASS field with no flags.
         */
        fun from(info: EditorInfo?): FieldInfo {
            info ?: return FieldInfo()
            val type = info.inputType
            val cls = type and InputType.TYPE_MASK_CLASS
            val variation = type and InputType.TYPE_MASK_VARIATION
            val text = cls == InputType.TYPE_CLASS_TEXT
            val number = cls == InputType.TYPE_CLASS_NUMBER
            // Since && binds tighter than ||, this reads as (text and a text password variation)
            // or (number and the number password variation); each variation is compared only under
            // its own class.
            val password = text && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
                number && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // The password branch comes first, so a password field never becomes EMAIL or URL even
            // when other variation bits match.
            val variant = when {
                password -> Variant.PASSWORD
                text && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) -> Variant.EMAIL
                text && variation == InputType.TYPE_TEXT_VARIATION_URI -> Variant.URL
                else -> Variant.TEXT
            }
            // The infix and binds tighter than ==, so this tests (type and NO_SUGGESTIONS) == 0;
            // any class other than text gets no suggestions.
            val suggestions = text && type and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS == 0
            val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
            // The no-enter-action flag overrides any action, so SEARCH with that flag gives
            // NEWLINE while actionId below still carries SEARCH.
            val enter = if (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) EnterKind.NEWLINE
            else when (action) {
                EditorInfo.IME_ACTION_GO -> EnterKind.GO
                EditorInfo.IME_ACTION_SEARCH -> EnterKind.SEARCH
                EditorInfo.IME_ACTION_SEND -> EnterKind.SEND
                EditorInfo.IME_ACTION_NEXT -> EnterKind.NEXT
                EditorInfo.IME_ACTION_PREVIOUS -> EnterKind.PREVIOUS
                EditorInfo.IME_ACTION_DONE -> EnterKind.DONE
                else -> EnterKind.NEWLINE
            }
            // A TYPE_NULL field has class 0, so it gets the LETTERS board with raw set; signed and
            // decimal can be true only for the number class.
            return FieldInfo(
                board = when (cls) {
                    InputType.TYPE_CLASS_NUMBER -> Board.NUMBER
                    InputType.TYPE_CLASS_PHONE -> Board.PHONE
                    else -> Board.LETTERS
                },
                variant = variant,
                signed = number && type and InputType.TYPE_NUMBER_FLAG_SIGNED != 0,
                decimal = number && type and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0,
                password = password,
                raw = type == InputType.TYPE_NULL,
                suggestions = suggestions,
                autoCorrect = suggestions && variant == Variant.TEXT,
                autoCaps = text && type and (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                    InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0,
                multiLine = text && type and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0,
                enter = enter,
                actionId = action,
                inputType = type,
            )
        }
    }
}
