/*
 * Registers a plain ComponentActivity with Robolectric's package manager before each test, so the
 * compose rule that runs after it at order 1 can launch its host activity. addActivityIfNotPresent
 * leaves an existing registration as it is, so running before every test adds no duplicates.
 */
package com.example.lyra.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The manifest names no plain ComponentActivity, which createComposeRule starts: this rule (order 0) registers one. */
class ComposeHostActivity : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
