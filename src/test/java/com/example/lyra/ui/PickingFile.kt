/*
 * Wraps composable content in a fake activity-result registry, so any launcher created inside it
 * gets a picked file back at once and no activity is started.
 */
package com.example.lyra.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.core.app.ActivityOptionsCompat

/** Answers the attachments' file picker with [uri] at once, as if the user had picked that file. */
@Composable
fun PickingFile(uri: Uri, content: @Composable () -> Unit) {
    // remember keeps one owner across recompositions, so launchers registered with it stay
    // registered.
    val owner = remember {
        object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Every launch, whatever its contract, answers its own request code with RESULT_OK
                // and an Intent whose data is uri; the contract then parses that Intent into its
                // own result type.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(uri))
                }
            }
        }
    }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content)
}
