/*
 * Builds cache keys from request URLs with every PlaySessionId query parameter dropped, matched
 * case-insensitively, so the same media fetched under different sessions shares cached data; an
 * explicit DataSpec key takes precedence.
 */
package de.brasatra.hdsky.media

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheKeyFactory

@UnstableApi
internal object EmbyCacheKeyFactory : CacheKeyFactory {
  override fun buildCacheKey(dataSpec: DataSpec): String {
    val uri = dataSpec.uri
    val builder = uri.buildUpon().clearQuery()
    uri.queryParameterNames
      .filterNot { it.equals("PlaySessionId", ignoreCase = true) }
      .forEach { name ->
        uri.getQueryParameters(name).forEach { value ->
          builder.appendQueryParameter(name, value)
        }
      }
    return dataSpec.key ?: builder.build().toString()
  }
}
