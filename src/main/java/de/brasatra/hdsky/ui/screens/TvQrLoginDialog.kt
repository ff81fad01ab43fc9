/*
 * Runs a TV sign-in by QR code: the supplied request function starts a challenge, its URL is drawn
 * as a QR bitmap, and the dialog then polls the claim every three seconds until the server
 * confirms or the deadline passes. Compose state variables carry the QR, code, message and expiry
 * flag from the effect to the dialog. A confirmed result goes to onLogin, then the dialog closes.
 * On every other exit, the finally block releases the claim.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.ui.tv.TvDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun TvQrLoginDialog(
    request: suspend (String, JSONObject) -> JSONObject,
    onLogin: (JSONObject) -> Unit,
    onClose: () -> Unit,
) {
    // Incrementing this restarts the effect keyed on it. That cancels the old run, whose finally
    // block releases its claim, and starts a new challenge.
    var generation by remember { mutableIntStateOf(0) }
    var qr by remember { mutableStateOf<Bitmap?>(null) }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("正在创建二维码…") }
    var expired by remember { mutableStateOf(false) }
    LaunchedEffect(generation) {
        qr = null; expired = false; message = "正在创建二维码…"
        // Set once the login went through, so the claim is not released afterwards.
        var claimed = false
        // Stays null until start succeeds, so a failed start has nothing to release.
        var claim: JSONObject? = null
        try {
            val start = request("start", JSONObject())
            claim = JSONObject().put("challenge", start.getString("challenge")).put("claimSecret", start.getString("claimSecret"))
            // expiresIn is read as seconds; 120 puts the deadline 120000 ms ahead on the monotonic
            // elapsedRealtime clock.
            val deadline = SystemClock.elapsedRealtime() + start.getLong("expiresIn") * 1_000L
            code = start.getString("code")
            // Encoding runs on the Default dispatcher, keeping the bitmap work off the main
            // thread.
            qr = withContext(Dispatchers.Default) { qrBitmap(start.getString("url")) }
            message = "打开已登录的 HDSky 手机客户端，使用「扫一扫」"
            var result: JSONObject? = null
            while (SystemClock.elapsedRealtime() < deadline) {
                delay(3_000)
                // Checked again after waking, so no claim is sent once the deadline has passed.
                // With 5 s left, the poll at 3 s runs, and the wake at 6 s breaks out.
                if (SystemClock.elapsedRealtime() >= deadline) break
                val poll = request("claim", claim)
                // Any status other than confirmed keeps the loop polling.
                if (poll.optString("status") == "confirmed") { result = poll; break }
            }
            // claimed is set only after onLogin returns, so if onLogin throws, the claim is still
            // released and the error message is shown.
            if (result != null) { onLogin(result); claimed = true; onClose(); return@LaunchedEffect }
            message = "二维码已过期，请刷新"; expired = true
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the effect instead of reaching the generic catch
            // below as an error message.
            throw e
        } catch (e: Exception) {
            // Status 410 is shown as expiry; any other failure gets the generic retry message.
            message = if (e is PortalApiException && e.statusCode == 410) "二维码已过期，请刷新" else "扫码登录暂时不可用，请重试"; expired = true
        } finally {
            // Releases the unused claim, even when the effect was cancelled.
            if (!claimed) claim?.let { withContext(NonCancellable) { runCatching { request("release", it) } } }
        }
    }
    TvDialog(onClose) {
        Surface {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                qr?.let { Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(240.dp)) }
                if (code.isNotEmpty()) Text(code, style = MaterialTheme.typography.headlineSmall)
                Text(message)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Refresh is offered only after expiry or failure.
                    if (expired) Button(onClick = { generation++ }) { Text("刷新") }
                    OutlinedButton(onClick = onClose) { Text("关闭") }
                }
            }
        }
    }
}

@Throws(WriterException::class)
private fun qrBitmap(value: String): Bitmap {
    val size = 384
    val bits = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    // bits is indexed [x, y], so index % size is the column and index / size is the row, giving
    // the row-major order createBitmap expects; index 385 maps to x=1, y=1.
    return Bitmap.createBitmap(IntArray(size * size) { index -> if (bits[index % size, index / size]) Color.BLACK else Color.WHITE }, size, size, Bitmap.Config.ARGB_8888)
}
