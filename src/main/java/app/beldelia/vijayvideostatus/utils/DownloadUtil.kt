/*
 * Lazily creates and hands out app-wide ExoPlayer objects: a permanent "downloads" cache, a
 * size-limited "cache" cache, and a DownloadManager. Each getter is synchronized on this object
 * and builds its instance on the first call. Later calls return that same instance, so all threads
 * share one SimpleCache per folder. ExoPlayer allows only one SimpleCache on a given folder at a
 * time.
 */
package app.beldelia.vijayvideostatus.utils

import android.content.Context
import app.beldelia.vijayvideostatus.R
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File

object DownloadUtil {
    /**
     * Each field stays null until first requested, and nothing here resets it once set.
     */
    private var downloadedCache: Cache? = null
    private var recentCache: Cache? = null

    private var downloadManager: DownloadManager? = null

    @Synchronized
    fun getDownloadedCache(context: Context): Cache {
        if (downloadedCache == null) {
            val databaseProvider: DatabaseProvider = ExoDatabaseProvider(context)
            // The folder is inside the app's external files directory. NoOpCacheEvictor never
            // evicts, so downloaded media stays until it is removed explicitly.
            val downloadDirectory = File(context.getExternalFilesDir(null), "downloads")
            downloadedCache =
                SimpleCache(downloadDirectory, NoOpCacheEvictor(), databaseProvider)
        }
        return downloadedCache!!
    }

    @Synchronized
    fun getRecentCache(context: Context): Cache {
        if (recentCache == null) {
            val databaseProvider: DatabaseProvider = ExoDatabaseProvider(context)
            val downloadDirectory = File(context.getExternalFilesDir(null), "cache")
            recentCache =
                SimpleCache(
                    downloadDirectory,
                    LeastRecentlyUsedCacheEvictor(100000000L),
                    databaseProvider
                )
        }
        return recentCache!!
    }

    @Synchronized
    fun getDownloadManager(context: Context): DownloadManager {
        if (downloadManager == null) {
            val databaseProvider: DatabaseProvider = ExoDatabaseProvider(context)

            downloadManager = DownloadManager(
                context,
                databaseProvider,
                getDownloadedCache(context),
                DefaultDataSourceFactory(
                    context,
                    Util.getUserAgent(context, context.getString(R.string.app_name))
                )
            )
        }
        return downloadManager!!
    }
}
