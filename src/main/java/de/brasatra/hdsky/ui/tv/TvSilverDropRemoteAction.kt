package de.brasatra.hdsky.ui.tv

class TvSilverDropRemoteAction {
    var claim: (() -> Unit)? = null

    /**
     * True when a claim is registered; runs it only if activate.
     */
    fun claimIfActive(activate: Boolean): Boolean {
        val claimAction = claim ?: return false
        if (activate) claimAction()
        return true
    }
}
