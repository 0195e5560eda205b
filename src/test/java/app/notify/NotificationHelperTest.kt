/*
 * Walks one download notification through NotificationHelper: it is shown, its progress is
 * updated, its file is recorded on completion, a click opens its URL, and cancelByKey removes both
 * the notification and the file. Notifications are found in the shadow NotificationManager under
 * the id that hashBytes derives from the key, so the test works out that id the same way. The last
 * part shows that styles 2 and 3 share a custom layout, and that a plain notification shown
 * afterwards still gets progress text.
 */
package app.notify

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import dn.stats.StatsServer
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StatsServer.start()
        @AfterClass @JvmStatic fun down() = StatsServer.stop()
    }

    @Test
    fun showUpdateCompleteClickAndCancelByKey() {
        val app = RuntimeEnvironment.getApplication()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        val helper = NotificationHelper.getInstance(app)
        val key = "https://dl.example.invalid/a.apk"
        // The key's hash cut down to Int is the id the notifications are filed under.
        val id = helper.hashBytes(key.toByteArray()).toInt()
        helper.showNotification("Title", "Body", key, 1, 1)
        assertEquals("Body", shadowOf(shown.getNotification(id)).contentText)
        helper.updateProgress(50, key)
        // At 50 the content text reads 50% and the progress bar is at 50.
        assertEquals("50% 50", shadowOf(shown.getNotification(id)).let { "${it.contentText} ${it.progress}" })
        val file = File("a.apk")
        helper.onDownloadComplete(file, key)
        assertSame(file, helper.getFile(key))

        shown.getNotification(id).contentIntent.send()
        // Sending the PendingIntent is handled on the main looper, so it is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW + " " + key, opened.action + " " + opened.dataString)

        helper.cancelByKey(key)
        assertNull(shown.getNotification(id))
        assertNull(helper.getFile(key))
        // An update for a cancelled key posts nothing, which leaves no notification at all.
        helper.updateProgress(60, key)
        assertEquals(0, shown.size())

        helper.showNotification("Styled", "S", "k2", 1, 2)
        helper.showNotification("Reused", "R", "k3", 1, 3)
        val styled = shown.getNotification(helper.hashBytes("k2".toByteArray()).toInt())
        assertNotNull(styled.contentView)
        // Both styled variants use the same layout id.
        assertEquals(styled.contentView.layoutId, shown.getNotification(helper.hashBytes("k3".toByteArray()).toInt()).contentView.layoutId)

        helper.showNotification("Plain", "P", "k4", 1, 1) // after a styled one
        helper.updateProgress(40, "k4")
        // Progress text still appears for a plain notification even though a styled one was shown
        // before it.
        assertEquals("40% 40", shadowOf(shown.getNotification(helper.hashBytes("k4".toByteArray()).toInt())).let { "${it.contentText} ${it.progress}" })
    }
}
