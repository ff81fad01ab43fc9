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

    @JvmName("registerClaim")
    fun setClaim(action: () -> Unit) {
        claim = action
    }

    /** Clears the slot only if it still holds [action]: a newer effect may have set its own. */
    fun clearClaim(action: (() -> Unit)?) {
        if (claim === action) claim = null
    }
}
