/*
 * Forwards a category string to setCategoryFilter on the receiver, which invoke casts to
 * DownloaderViewModel.
 */
package de.brasatra.hdsky.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * FunctionReferenceImpl keeps the arity, owner class, method name and JVM descriptor given here,
 * and reflection and equality checks on this reference rely on them.
 */
private class CategoryFilterRef(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    DownloaderViewModel::class.java,
    "setCategoryFilter",
    "setCategoryFilter(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(category: String) {
        (receiver as DownloaderViewModel).setCategoryFilter(category)
    }
}
