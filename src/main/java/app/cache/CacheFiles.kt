/*
 * Returns a randomly named File under the app cache directory without creating it on disk.
 */
package app.cache

import android.content.Context
import java.io.File
import java.util.UUID

object CacheFiles {

    fun newTempFile(context: Context): File {
        val fileName = UUID.randomUUID().toString()
        return File(context.cacheDir, fileName)
    }

}
