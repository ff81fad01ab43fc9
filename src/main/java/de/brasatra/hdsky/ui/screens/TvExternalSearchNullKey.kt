/*
 * Ignores its argument and returns null for every item.
 */
package de.brasatra.hdsky.ui.screens

/** 搜索结果行的默认 contentType：每行都返回 null。 */
internal object TvExternalSearchNullKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
