/*
 * Edits a string in a dialog, sending numeric keyboard types to TvNumericEditorDialog and
 * otherwise hosting a platform EditText inside a Compose Dialog. The factory stores the EditText
 * in state, and that change restarts the DisposableEffect, which asks for focus and the soft
 * keyboard once the dialog window has focus and undoes both on dispose. The IME Done action and
 * the Done button both go through finish, which hides the keyboard and passes the field's text to
 * onCommit. Cancel and dialog dismissal call onDismiss with no text.
 */
package de.brasatra.hdsky.ui.tv

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog

/**
 * A native text editor dialog. Focus goes to an inner [EditText],
 * which brings up the system keyboard. Committing via the IME "Done"
 * action invokes [onCommit] with the final text from the field.
 */
@Composable
fun TvTextEditorDialog(
    value: String,
    singleLine: Boolean,
    keyboardType: KeyboardType,
    onCommit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Numeric input is handled by the Compose-native numeric editor.
    if (keyboardType == KeyboardType.Number || keyboardType == KeyboardType.NumberPassword) {
        // Only NumberPassword sets the password flag, so plain Number opens the numeric editor
        // with visible digits.
        TvNumericEditorDialog(
            value = value,
            password = keyboardType == KeyboardType.NumberPassword,
            onCommit = onCommit,
            onDismiss = onDismiss,
        )
        return
    }

    // Theme colors are read here because the AndroidView factory is not composable and cannot read
    // MaterialTheme itself.
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val accentColor = MaterialTheme.colorScheme.primary.toArgb()
    val context = LocalContext.current

    // Hold a reference to the EditText so we can read the final text
    // when the edit is committed.
    val editor = remember { mutableStateOf<EditText?>(null) }

    // Hides the keyboard and hands the current text to onCommit.
    fun finish() {
        // If the factory has not run yet, nothing is committed and the keyboard is left alone.
        val et = editor.value ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(et.windowToken, 0)
        onCommit(et.text.toString())
    }

    // The dialog window may not have focus yet when the showSoftInput
    // request runs, so retry whenever the window gains focus.
    DisposableEffect(editor.value) {
        val et = editor.value
        val imm = context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        val showNow = Runnable {
            // Both checks guard against a post that runs after the view was detached or before the
            // dialog window gained focus, where showSoftInput would have no effect.
            if (et != null && et.isAttachedToWindow && et.hasWindowFocus()) {
                et.requestFocus()
                imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        val listener = android.view.ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (hasFocus && et != null) {
                // Posting defers the request until the focus-change dispatch has finished instead
                // of running it inside the callback.
                et.post(showNow)
            }
        }
        val vto = et?.viewTreeObserver
        vto?.addOnWindowFocusChangeListener(listener)
        // Covers the case where the window already has focus, so no focus-change event would
        // arrive.
        et?.post(showNow)
        // Clean up the IME and the view-tree listener when the dialog closes.
        onDispose {
            et?.removeCallbacks(showNow)
            if (et != null) {
                val currentVto = et.viewTreeObserver
                // Removing a listener from a ViewTreeObserver that is no longer alive throws
                // IllegalStateException, so the current observer is checked first.
                if (currentVto != null && currentVto.isAlive) {
                    et.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
                }
            }
            if (et != null) imm.hideSoftInputFromWindow(et.windowToken, 0)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface {
            Column {
                // The factory runs once per view, and there is no update block, so later changes
                // to value, singleLine or keyboardType do not reach an existing EditText.
                AndroidView(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(if (singleLine) 56.dp else 140.dp)
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                    factory = { ctx ->
                        val et = EditText(ctx)
                        et.inputType =
                            when (keyboardType) {
                                KeyboardType.Number -> InputType.TYPE_CLASS_NUMBER
                                KeyboardType.NumberPassword -> InputType.TYPE_CLASS_NUMBER or
                                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
                                // Password and Uri map to text-class variations, and every other
                                // keyboard type falls back to plain text.
                                KeyboardType.Password -> InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_VARIATION_PASSWORD
                                KeyboardType.Uri -> InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_VARIATION_URI
                                else -> InputType.TYPE_CLASS_TEXT
                            }
                        et.isSingleLine = singleLine
                        if (!singleLine) et.inputType = et.inputType or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        et.setTextColor(textColor)
                        et.backgroundTintList = ColorStateList.valueOf(accentColor)
                        et.setText(value)
                        et.setSelection(et.text.length)
                        et.imeOptions = EditorInfo.IME_ACTION_DONE
                        et.setOnEditorActionListener { _, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                finish()
                                // Returning true consumes the Done action so the EditText's
                                // default handling of it does not also run.
                                true
                            } else false
                        }
                        editor.value = et

                        // Focus and the keyboard are requested by the
                        // DisposableEffect once the window has focus.
                        et.isFocusableInTouchMode = true
                        et.showSoftInputOnFocus = true
                        et
                    },
                )
                // Buttons are right-aligned below the field, with Done placed last.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End,
                ) {
                    // Cancel reads no text, so edits made in the field are discarded.
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    // Uses the same finish path as the IME action, so both ways of committing hide
                    // the keyboard and deliver identical text.
                    Button(onClick = { finish() }) { Text("Done") }
                }
            }
        }
    }
}
