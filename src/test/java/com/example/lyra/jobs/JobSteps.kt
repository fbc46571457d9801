/*
 * Lets job tests wait for view-model work: settling snapshots the active child jobs of the view
 * model's scope, runs the action, and waits up to 60 s until no job missing from that snapshot is
 * still active.
 */
package com.example.lyra.jobs

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.lyra.MainActivity
import com.example.lyra.ui.LyraViewModel
import kotlinx.coroutines.job

private fun MainActivity.viewModelJobs() =
    ViewModelProvider(this)[LyraViewModel::class.java].viewModelScope.coroutineContext.job.children.filter { it.isActive }.toSet()

/** Runs [action] and waits until the work it started in the view model (save, backup, silent sync) is over. */
fun AndroidComposeTestRule<*, MainActivity>.settling(action: () -> Unit) {
    val before = activity.viewModelJobs()
    action()
    waitUntil(60_000) { (activity.viewModelJobs() - before).isEmpty() }
}
