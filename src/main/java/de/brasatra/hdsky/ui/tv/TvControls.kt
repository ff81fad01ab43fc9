/*
 * Wraps material3 buttons, toggles, menu items, text fields, dialogs and sliders so that each can
 * be reached and seen under D-pad focus, mostly by appending tvFocusRing to the caller's modifier.
 * onTv treats the UI as a TV whenever LocalTvFocusStore holds a store. TvOutlinedTextField,
 * TvDialog and TvAlertDialog branch on that flag; the other wrappers apply tvFocusRing without
 * checking it. On a TV the text field becomes read-only and passes editing to TvTextEditorDialog
 * through a local editing flag. TvSlider handles left and right keys itself before the Slider sees
 * them.
 */
package de.brasatra.hdsky.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/*
 * The material3 controls with the TV focus frame (tvFocusRing), so the D-pad reaches each one and
 * shows where it stands. A TV is told apart by the focus store that HDSkyTvTheme provides.
 */

@Composable
private fun onTv(): Boolean = LocalTvFocusStore.current != null

/**
 * Every argument goes to Button unchanged; the only addition is tvFocusRing, placed after the
 * caller's modifier in the chain.
 */
@Composable
fun TvButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.tvFocusRing(),
        enabled = enabled,
        shape = shape,
        colors = colors,
        contentPadding = contentPadding,
        content = content,
    )
}

@Composable
fun TvTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier.tvFocusRing(),
        enabled = enabled,
        colors = colors,
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * The default border is built from this call's enabled value, so a caller who passes enabled =
 * false and keeps the default also gets the disabled border.
 */
@Composable
fun TvOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    border: BorderStroke? = ButtonDefaults.outlinedButtonBorder(enabled),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.tvFocusRing(),
        enabled = enabled,
        shape = shape,
        colors = colors,
        border = border,
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * Unlike the other button wrappers this one exposes no colors or shape, so IconButton's defaults
 * always apply.
 */
@Composable
fun TvIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable () -> Unit,
) {
    IconButton(onClick = onClick, modifier = modifier.tvFocusRing(), enabled = enabled, content = icon)
}

/**
 * On a TV the text field itself takes no focus: a click on its frame opens [TvTextEditorDialog]
 * (the system keyboard, or the numeric pad for number input), whose text goes to [onValueChange].
 * Elsewhere it is the plain outlined field.
 */
@Composable
fun TvOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    suffix: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
) {
    val tv = onTv()
    // Remembered per field instance, this flag is the only switch for the editor dialog: the
    // overlay's click sets it, and both commit and dismiss clear it.
    var editing by remember { mutableStateOf(false) }
    // propagateMinConstraints hands the caller's minimum size on to the field, so the Box and the
    // field share bounds and the overlay's matchParentSize covers the whole field.
    Box(modifier, propagateMinConstraints = true) {
        // On a TV, canFocus = false keeps D-pad focus off the inner text input so it lands on the
        // overlay instead, and readOnly stops typing in place; off a TV the field itself carries
        // the ring and stays editable.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = if (tv) Modifier.focusProperties { canFocus = false } else Modifier.tvFocusRing(),
            enabled = enabled,
            readOnly = tv,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            suffix = suffix,
            supportingText = supportingText,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
            colors = colors,
        )
        // The frame lies over the read-only field: the field would take a pointer's tap itself.
        if (tv) Box(Modifier.matchParentSize().tvClickable(enabled = enabled) { editing = true })
    }
    // editing is reset before onValueChange runs, so the dialog leaves composition on the next
    // recomposition whatever the caller does with the text; a dismiss closes it with the value
    // unchanged.
    if (editing) {
        TvTextEditorDialog(
            value = value,
            singleLine = singleLine,
            keyboardType = keyboardOptions.keyboardType,
            onCommit = { text ->
                editing = false
                onValueChange(text)
            },
            onDismiss = { editing = false },
        )
    }
}

/** A dialog whose first control takes focus on a TV. */
@Composable
fun TvDialog(
    onDismiss: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss, properties = properties) {
        // onTv is read inside the Dialog's own content; the CompositionLocal still arrives there
        // from the caller's composition, which Compose's Dialog passes on to its window.
        if (onTv()) TvInitialFocusScope(key = Unit, content = content) else content()
    }
}

/** AlertDialog whose confirm button takes focus on a TV. */
@Composable
fun TvAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    containerColor: Color = AlertDialogDefaults.containerColor,
    properties: DialogProperties = DialogProperties(),
) {
    // tv is read in the caller's composition and captured by the confirmButton lambda; the dismiss
    // button, title and text go to AlertDialog unwrapped.
    val tv = onTv()
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { if (tv) TvInitialFocusScope(key = Unit, content = confirmButton) else confirmButton() },
        dismissButton = dismissButton,
        title = title,
        text = text,
        containerColor = containerColor,
        properties = properties,
    )
}

@Composable
fun TvDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        modifier = modifier.tvFocusRing(),
        leadingIcon = leadingIcon,
        enabled = enabled,
    )
}

@Composable
fun TvSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier.tvFocusRing(), enabled = enabled)
}

@Composable
fun TvCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.colors(),
) {
    Checkbox(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.tvFocusRing(),
        enabled = enabled,
        colors = colors,
    )
}

/**
 * This wrapper takes no modifier, so the ring goes on a fresh Modifier and callers cannot add size
 * or semantics to the radio button.
 */
@Composable
fun TvRadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    RadioButton(selected = selected, onClick = onClick, modifier = Modifier.tvFocusRing(), enabled = enabled)
}

/**
 * D-pad left and right move the value by [keyStep] (one step of [steps], or a twentieth of the
 * range when there are none), and letting the key go ends the change. Held keys repeat at most
 * every 120 ms; with [coarseKeyStep] each repeat moves three steps, so a long seek is quick.
 */
@Composable
fun TvSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    colors: SliderColors = SliderDefaults.colors(),
    keyStep: Float = (valueRange.endInclusive - valueRange.start) / (if (steps > 0) steps + 1 else 20),
    coarseKeyStep: Boolean = false,
) {
    // The gate is remembered per slider, so its throttling state survives recomposition and is not
    // shared between sliders.
    val gate = remember { TvKeyRepeatGate() }
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .onPreviewKeyEvent { event ->
                val direction = when (event.key) {
                    // Only left and right are handled; any other key returns false, so up and down
                    // still move focus away from the slider.
                    Key.DirectionLeft -> -1
                    Key.DirectionRight -> 1
                    else -> return@onPreviewKeyEvent false
                }
                // A disabled slider also lets left and right through unconsumed, so focus can
                // leave it sideways.
                if (!enabled) return@onPreviewKeyEvent false
                // Key-up moves nothing and only reports the end of the change; this happens even
                // when the gate dropped every key-down of that press.
                if (event.type == KeyEventType.KeyUp) {
                    onValueChangeFinished?.invoke()
                } else if (event.type == KeyEventType.KeyDown && gate.accept(event.nativeKeyEvent)) {
                    // repeatCount is 0 on the first press, so the first step is always the plain
                    // keyStep, even with coarseKeyStep.
                    val repeat = event.nativeKeyEvent.repeatCount > 0
                    val step = if (coarseKeyStep && repeat) keyStep * 3 else keyStep
                    // Example: with range 0..100 and steps 0, keyStep is 100 / 20 = 5; at value 98
                    // a right press gives 103, which is clamped to 100. With coarseKeyStep each
                    // accepted repeat moves 15. The new value is computed from the value passed
                    // in, so the caller must pass the updated value back for the next press to
                    // move any further.
                    onValueChange((value + direction * step).coerceIn(valueRange.start, valueRange.endInclusive))
                }
                // Left and right are consumed even when the gate drops a repeat, so the Slider's
                // own key handling never gets them.
                true
            }
            .tvFocusRing(),
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        colors = colors,
    )
}
