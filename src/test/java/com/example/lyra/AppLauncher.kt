package com.example.lyra

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.sync.SyncState
import com.example.lyra.ui.LyraViewModel
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIns

/**
 * The start command: MainActivity under Robolectric on a phone-sized screen, with the stand-ins of stubs/ up
 * (StandIns.start(): the loopback proxy for the outside https services, the SBX hub on 127.0.0.1:8443) and the
 * hub-host setting at 127.0.0.1 before the first sync. It waits for the first load and sync, writes a screenshot
 * (target/screenshots/app.png, or -Dlyra.screenshot=FILE) and prints where. Not a *Test, so plain `mvn test` skips it:
 *   mvn -B test -Dtest=AppLauncher
 *   mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=com.example.lyra.AppLauncher -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(LocalHub()).around(compose)

    @Test fun launch() {
        compose.waitUntil(60_000) { firstLoadDone(compose.activity) }
        compose.waitForIdle()
        val out = File(System.getProperty("lyra.screenshot", "target/screenshots/app.png")).absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1) // Robolectric leaves non-daemon threads behind
        }
    }
}

/** Brings the stand-ins up (once per JVM) and points the hub-host setting at 127.0.0.1 before MainActivity starts. */
class LocalHub : ExternalResource() {
    override fun before() {
        StandIns.start()
        ApplicationProvider.getApplicationContext<Application>()
            .getSharedPreferences(LyraViewModel.SBX_PREFS, Context.MODE_PRIVATE)
            .edit().putString(LyraViewModel.KEY_SBX_HOST, "127.0.0.1").commit()
    }
}

/** The first load, price and wire refresh and the first sync of the activity's LyraViewModel are over. */
fun firstLoadDone(activity: MainActivity): Boolean =
    ViewModelProvider(activity)[LyraViewModel::class.java].uiState.value.let {
        !it.isLoading && !it.isSyncingPrices && !it.isSyncingWire &&
            it.syncStatusText != "SBX: INITIALIZING" && it.syncState != SyncState.SYNCING
    }
