/*
 * Runs SbxUpdateManager.checkForUpdates against the local SbxHub stub, which must be started first
 * and offers release 1.5.43. Checks how each installed version compares with that release and how
 * an unreachable host is reported.
 */
package com.example.lyra.core.vega.update

import com.example.lyra.version.LyraVersion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SbxHub

@RunWith(RobolectricTestRunner::class)
class SbxUpdateManagerTest {
    @Test
    fun updateCheckComparesTheHubReleaseWithTheInstalledVersion() = runBlocking {
        SbxHub.start()
        val newer = SbxUpdateManager.checkForUpdates("127.0.0.1:8443", useHttps = false, currentVersion = LyraVersion.VERSION_NAME)
        assertNull(newer.errorMessage)
        assertTrue(newer.isUpdateAvailable)
        assertEquals("1.5.43", newer.latestVersion)
        assertTrue(newer.fileUrl.startsWith("http://127.0.0.1:8443/") && newer.fileUrl.endsWith(newer.fileName))

        val same = SbxUpdateManager.checkForUpdates("127.0.0.1:8443", false, newer.latestVersion)
        assertFalse(same.isUpdateAvailable)
        // numbers, not text: 1.10.0 is newer than the hub's 1.5.43
        assertFalse(SbxUpdateManager.checkForUpdates("127.0.0.1:8443", false, "1.10.0").isUpdateAvailable)

        // Nothing answers on port 1, so the result carries an error message and offers no update.
        val down = SbxUpdateManager.checkForUpdates("127.0.0.1:1", false, LyraVersion.VERSION_NAME)
        assertNotNull(down.errorMessage)
        assertFalse(down.isUpdateAvailable)
    }
}
