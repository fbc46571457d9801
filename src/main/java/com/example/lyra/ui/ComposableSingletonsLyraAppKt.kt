/*
 * Holds a shared, empty composable lambda for content that draws nothing.
 */
package com.example.lyra.ui

import androidx.compose.runtime.Composable

object `ComposableSingletons$LyraAppKt` {
  // Empty composable content
  internal val `lambda$_1390633609`: @Composable () -> Unit = {}
}
