package com.example.lyra

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.lyra.theme.LYRATheme

/**
 * The launcher activity (LyraAlarmScheduler and LyraAlarmReceiver open it from notifications).
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LYRATheme { } }
    }
}
