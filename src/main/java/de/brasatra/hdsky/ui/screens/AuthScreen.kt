/*
 * Renders a two-step sign-in screen for remote-control use: the user enters a UID and asks for a
 * code, then enters that code to log in, with QR and Telegram sign-in offered in the first step.
 * The screen holds no login logic. Edits and submits go out through callbacks, and what is drawn
 * depends only on the authStep, busy, uidInput, codeInput and loginHint fields of PortalUiState.
 * Its own remembered state covers only focus flags and whether the QR dialog is open. A private
 * key modifier wires D-pad up and down between fixed focus requesters, so the remote moves focus
 * along set paths instead of by on-screen position.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.AuthStep
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvTextButton

import org.json.JSONObject

/**
 * tvLoginRequest and onTvLogin are not called here; they are handed unchanged to TvQrLoginDialog
 * while the dialog is shown.
 */
@Composable
fun AuthScreen(
    state: PortalUiState,
    onUidChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSubmitUid: () -> Unit,
    onSubmitCode: () -> Unit,
    onChangeUid: () -> Unit,
    tvLoginRequest: suspend (String, JSONObject) -> JSONObject,
    onTvLogin: (JSONObject) -> Unit,
    onTelegramLogin: () -> Unit,
) {
    // Only the QR button sets this to true, and only the dialog's onClose sets it back to false.
    // Because it is remembered, it survives recomposition but is lost if the screen leaves
    // composition.
    var showTvLogin by remember { mutableStateOf(false) }
    // Each requester is attached to at most one control. qrFocusRequester is attached only in the
    // UID step, where it is the down target of the send-code button.
    val qrFocusRequester = remember { FocusRequester() }
    val uidFocusRequester = remember { FocusRequester() }
    val sendCodeFocusRequester = remember { FocusRequester() }
    val codeFocusRequester = remember { FocusRequester() }
    val loginFocusRequester = remember { FocusRequester() }
    val changeUidFocusRequester = remember { FocusRequester() }
    // Of these flags, only the ones for the send-code, login and change-UID buttons are read, to
    // add a gold border to the focused button.
    var uidFocused by remember { mutableStateOf(false) }
    var codeFocused by remember { mutableStateOf(false) }
    var sendCodeFocused by remember { mutableStateOf(false) }
    var loginFocused by remember { mutableStateOf(false) }
    var changeUidFocused by remember { mutableStateOf(false) }

    // Keyed on authStep, so this reruns on every step change. Any step other than UID focuses the
    // code field. Going from UID to the code step focuses the code field, and onChangeUid leading
    // back to UID focuses the UID field again.
    LaunchedEffect(state.authStep) {
        // Wait one frame so the current step's controls are composed before requesting focus.
        withFrameNanos { }
        if (state.authStep == AuthStep.UID) {
            uidFocusRequester.requestFocus()
        } else {
            codeFocusRequester.requestFocus()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HDSkyBackground),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the column at 720dp on wide TV screens. verticalScroll keeps everything
        // reachable on short screens. The padding comes after the scroll, so it scrolls with the
        // content instead of framing the viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 720.dp)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("H", color = HDSkyCyan, fontSize = 48.sp, fontWeight = FontWeight.Black)
            Text("HDSKY 社区", color = HDSkyCyan, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Text("社区通行证", color = HDSkyText, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "用 HDSky UID 和站内信验证码登录，进入观影、游戏和资产管理。",
                color = HDSkyMuted,
                lineHeight = 22.sp,
            )

            // The card's contents switch on authStep: the UID field and send button, or the hint,
            // code field, login button and change-UID button.
            SectionCard {
                Text("验证你的社区身份", color = HDSkyGold, fontWeight = FontWeight.Bold)
                if (state.authStep == AuthStep.UID) {
                    // Up and down both lead to the send-code button, so either key moves focus
                    // straight from the field to the button.
                    TvOutlinedTextField(
                        value = state.uidInput,
                        onValueChange = onUidChange,
                        label = { Text("HDSky UID") },
                        placeholder = { Text("输入你的 UID") },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(uidFocusRequester)
                            .routeDpadFocus(up = sendCodeFocusRequester, down = sendCodeFocusRequester)
                            .onFocusChanged { uidFocused = it.isFocused },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = HDSkyCyan.copy(alpha = 0.08f)
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                    )
                    // Disabled while busy, so a second code request cannot start during one in
                    // flight. Up returns to the UID field and down goes to the QR button.
                    // RoundedCornerShape(50) means 50 percent corners, which gives the focus
                    // border a pill shape.
                    TvButton(
                        onClick = onSubmitUid,
                        enabled = !state.busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(sendCodeFocusRequester)
                            .routeDpadFocus(up = uidFocusRequester, down = qrFocusRequester)
                            .onFocusChanged { sendCodeFocused = it.isFocused }
                            .then(if (sendCodeFocused) Modifier.border(3.dp, HDSkyGold, RoundedCornerShape(50)) else Modifier),
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) {
                        // While busy, the spinner takes the place of the label inside the same
                        // button.
                        if (state.busy) {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                color = HDSkyText,
                            )
                        } else {
                            Text("发送站内信验证码", color = HDSkyText)
                        }
                    }
                } else {
                    // loginHint comes from the state as is and is shown above the code field.
                    Text(state.loginHint, color = HDSkyMuted)
                    // The code field, login button and change-UID button form a closed D-pad loop.
                    // Down goes code, then login, then change-UID, then back to code. Up goes the
                    // same way in reverse, so focus wraps at both ends.
                    TvOutlinedTextField(
                        value = state.codeInput,
                        onValueChange = onCodeChange,
                        label = { Text("6 位验证码") },
                        placeholder = { Text("输入站内信里的数字") },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(codeFocusRequester)
                            .routeDpadFocus(up = changeUidFocusRequester, down = loginFocusRequester)
                            .onFocusChanged { codeFocused = it.isFocused },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = HDSkyCyan.copy(alpha = 0.08f)
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                        ),
                    )
                    // Like the send button, this is disabled and shows a spinner while busy, so
                    // the code cannot be submitted twice at once.
                    TvButton(
                        onClick = onSubmitCode,
                        enabled = !state.busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(loginFocusRequester)
                            .routeDpadFocus(up = codeFocusRequester, down = changeUidFocusRequester)
                            .onFocusChanged { loginFocused = it.isFocused }
                            .then(if (loginFocused) Modifier.border(3.dp, HDSkyGold, RoundedCornerShape(50)) else Modifier),
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                    ) {
                        if (state.busy) {
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                color = HDSkyText,
                            )
                        } else {
                            Text("登录社区", color = HDSkyText)
                        }
                    }
                    // It takes no enabled flag, so switching UID stays possible even while a
                    // request is busy.
                    TvTextButton(
                        onClick = onChangeUid,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(changeUidFocusRequester)
                            .routeDpadFocus(up = loginFocusRequester, down = codeFocusRequester)
                            .onFocusChanged { changeUidFocused = it.isFocused }
                            .then(if (changeUidFocused) Modifier.border(3.dp, HDSkyGold, RoundedCornerShape(50)) else Modifier),
                    ) { Text("换一个 UID", color = HDSkyCyan) }
                }
            }

            // The QR and Telegram entries appear only in the UID step, below the card.
            if (state.authStep == AuthStep.UID) {
                // Up returns to the send-code button. Down is null, so a down press here is not
                // consumed and falls to the default focus search.
                TvButton(
                    onClick = { showTvLogin = true },
                    enabled = !state.busy,
                    modifier = Modifier
                        .focusRequester(qrFocusRequester)
                        .routeDpadFocus(up = sendCodeFocusRequester, down = null),
                ) {
                    Text("TV / QR 登录：生成二维码")
                }
                // The link that the view model gets back opens in Telegram (PortalApp), and the
                // view model polls until it is confirmed there.
                TvOutlinedButton(onClick = onTelegramLogin, enabled = !state.busy) {
                    Text("Telegram 登录", color = HDSkyCyan)
                }
            }

            Text(
                "魔力和银元沿用社区统一账本；请勿把验证码转发给其他人。",
                color = HDSkyMuted,
                fontSize = 12.sp,
            )
            // Adds 20dp of bottom padding on top of the 16dp column gap, so the last text does not
            // sit flush at the scroll end.
            Spacer(Modifier.padding(bottom = 20.dp))
        }
    }

    // The dialog is composed after the Box, outside the scrolling column, so it does not depend on
    // the scroll position.
    if (showTvLogin) {
        TvQrLoginDialog(
            request = tvLoginRequest,
            onLogin = onTvLogin,
            onClose = { showTvLogin = false },
        )
    }
}

/**
 * Uses onPreviewKeyEvent so the handler runs before the focused control, such as a text field,
 * sees the key. Returning true consumes the event.
 */
private fun Modifier.routeDpadFocus(
    up: FocusRequester,
    down: FocusRequester?,
): Modifier = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (event.key) {
        Key.DirectionUp -> {
            up.requestFocus()
            true
        }
        Key.DirectionDown -> {
            // With no down target, the key is left unconsumed, and the platform's own focus search
            // decides where focus goes.
            if (down == null) return@onPreviewKeyEvent false
            down.requestFocus()
            true
        }
        else -> false
    }
}
