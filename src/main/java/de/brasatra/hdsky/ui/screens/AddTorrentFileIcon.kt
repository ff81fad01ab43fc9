/*
 * Supplies the content of a file-picker button as a RowScope lambda: an upload icon, a 6 dp gap,
 * and a label showing whether a file Uri is held.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 选择文件按钮的内容：图标与选择状态文字 */
internal class AddTorrentFileIcon(private val selectedFile: Uri?) :
    @Composable RowScope.() -> Unit {

    /**
     * selectedFile is fixed at construction, so a changed selection needs a new instance for the
     * label to update.
     */
    @Composable
    override fun invoke(p1: RowScope) {
        Icon(Icons.Filled.UploadFile, null)
        Spacer(Modifier.width(6.dp))
        // Only null versus non-null matters here; every non-null Uri shows the same label.
        Text(if (selectedFile == null) "选择文件" else "已选择")
    }
}
