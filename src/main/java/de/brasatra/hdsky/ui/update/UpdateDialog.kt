/*
 * Defines private file-level Compose labels whose RowScope receiver matches the content slot of
 * Material 3 buttons; each one is a fixed Text that is created once and then reused.
 */
package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val lambda1: @Composable RowScope.() -> Unit = { Text("下载更新") }

/**
 * This label reads "install now".
 */
private val lambda2: @Composable RowScope.() -> Unit = { Text("立即安装") }

private val lambda3: @Composable RowScope.() -> Unit = { Text("打开设置") }

private val lambda4: @Composable RowScope.() -> Unit = { Text("重新检查") }

private val lambda5: @Composable RowScope.() -> Unit = { Text("知道了") }

/**
 * This label reads "cancel download".
 */
private val lambda6: @Composable RowScope.() -> Unit = { Text("取消下载") }

private val lambda7: @Composable RowScope.() -> Unit = { Text("关闭") }
