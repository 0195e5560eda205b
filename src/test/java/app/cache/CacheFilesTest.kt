/*
 * Checks that CacheFiles.newTempFile only picks a name: the file sits directly in the app's cache
 * directory, is not created on disk, and two calls give different files.
 */
package app.cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheFilesTest {
    @Test
    fun newTempFileIsAFreshNameInTheCacheDir() {
        val context = RuntimeEnvironment.getApplication()
        val f = CacheFiles.newTempFile(context)
        assertEquals(context.cacheDir, f.parentFile)
        assertFalse(f.exists())
        assertNotEquals(f, CacheFiles.newTempFile(context))
    }
}
