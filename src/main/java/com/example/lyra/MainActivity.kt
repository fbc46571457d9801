package com.example.lyra

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import com.example.lyra.theme.LYRATheme
import com.example.lyra.ui.AppTab
import com.example.lyra.ui.LyraApp
import com.example.lyra.ui.LyraViewModel

/**
 * The launcher activity (LyraAlarmScheduler and LyraAlarmReceiver open it from notifications; a
 * reminder notification's extras open the ALERTS tab).
 */
class MainActivity : ComponentActivity() {
    // A factory of this activity's own Application (the shared default one keeps the first Application it saw).
    private val viewModel: LyraViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openRemindersIfAsked(intent)
        setContent { LYRATheme { LyraApp(viewModel) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openRemindersIfAsked(intent)
    }

    private fun openRemindersIfAsked(intent: Intent?) {
        if (intent?.getStringExtra("navigate_to") == "reminders" || intent?.hasExtra("reminder_id") == true) {
            viewModel.selectTab(AppTab.REMINDERS)
        }
    }
}
