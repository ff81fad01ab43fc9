package de.brasatra.hdsky.ui

import android.content.Context
import android.content.ContextWrapper

// Steps one level down a ContextWrapper chain; null once no wrapper is left.
private object BaseContextUnwrapper : (Context) -> Context? {
    /**
     * A context that is not a ContextWrapper ends the walk.
     */
    override fun invoke(context: Context): Context? =
        (context as? ContextWrapper)?.baseContext
}
