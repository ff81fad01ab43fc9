package de.brasatra.hdsky.ui.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels are kept as shared lambda instances, so each use passes the same object.
 */
internal object ComposableSingletonsTvTextEditorDialog {
    // Label of the confirm button.
    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    // Label of the cancel button.
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
