package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class CancelWaitAction(
    private val actionJob: MutableState<Job?>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A null job means nothing is pending, so only the message changes.
        actionJob.value?.cancel()
        // Canceling only stops waiting here; the server's download task may continue.
        message.value = "已取消等待，服务器下载任务可继续完成"
    }
}
