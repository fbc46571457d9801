package com.example.lyra.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * Today's date in Lyra's timezone (US Eastern), re-read every minute while the screen is composed,
 * so a screen left open or resumed after midnight moves on to the new day.
 */
@Composable
fun rememberEasternToday(): State<LocalDate> = produceState(LocalDate.now(ZoneId.of("America/New_York"))) {
    while (true) {
        delay(60_000L)
        value = LocalDate.now(ZoneId.of("America/New_York"))
    }
}
