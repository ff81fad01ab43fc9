/*
 * Wraps loading one subtitle file as a no-argument callback, holding that file with the shared
 * state holders and handing them to load on each invocation.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import de.brasatra.hdsky.data.PortalSubtitleClient
import de.brasatra.hdsky.data.PublicSubtitleFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LoadSubtitleAction(
    private val file: PublicSubtitleFile,
    private val onSelected: (Uri) -> Unit,
    private val api: PortalSubtitleClient,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val actionJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor's: file is passed last.
        load(onSelected, api, message, scope, busy, actionJob, file)
    }
}
