/*
 * Builds the app's root screen. It is a Scaffold whose bottom bar has a fixed dashboard button
 * beside a horizontally scrolling strip of the other AppTab entries, and whose body shows the
 * screen for whichever tab uiState.currentTab holds. All displayed data comes from the single
 * uiState flow collected from LyraViewModel, and every user action goes back as a call on that
 * same view model. Tab changes from the bar, dashboard cards, calendar links or assistant actions
 * all go through viewModel.selectTab, and the next uiState recomposes the body. An update dialog
 * is drawn on top whenever uiState.updateInfo is non-null.
 */
package com.example.lyra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.lyra.core.vega.update.UpdateDialog
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.ui.ai.AiAssistantScreen
import com.example.lyra.ui.archive.ArchiveScreen
import com.example.lyra.ui.attention.SpecialAttentionScreen
import com.example.lyra.ui.briefing.BriefingScreen
import com.example.lyra.ui.calendar.CalendarScreen
import com.example.lyra.ui.dashboard.DashboardScreen
import com.example.lyra.ui.notes.NotesScreen
import com.example.lyra.ui.perigee.PerigeeScreen
import com.example.lyra.ui.permits.PermitsLicensesScreen
import com.example.lyra.ui.reminders.ReminderScreen
import com.example.lyra.ui.sidereal.SiderealScreen
import com.example.lyra.ui.sidereal.SiderealSubmenu
import com.example.lyra.ui.subscriptions.SubscriptionsScreen
import com.example.lyra.ui.todo.TodoScreen
import java.time.LocalDate
import java.time.ZoneId

/**
 * The caller's modifier is chained before fillMaxSize and navigationBarsPadding, so those two are
 * always applied on top of whatever the caller passes. The view model is the only source of state
 * and the only receiver of actions.
 */
@Composable
fun LyraApp(
    viewModel: LyraViewModel,
    modifier: Modifier = Modifier
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // changes made while the app is in the background show up when it returns. Each read of
    // uiState below subscribes this composable to changes in the state object.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The Scaffold measures the bottom bar and passes its height in as innerPadding. The body Box
    // applies that padding so no screen draws underneath the tab bar.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        bottomBar = {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, lyraBorder),
                color = lyraSurface
            ) {
                // remember has no keys, so the filtered list is built once and kept, which is
                // enough because AppTab.entries is fixed. DASHBOARD is removed here because it is
                // drawn separately as the pinned button, so positions in this list do not line up
                // with the full enum.
                val scrollableTabs = remember {
                    AppTab.entries.filter { it != AppTab.DASHBOARD }
                }
                // indexOf gives -1 when the current tab is DASHBOARD, since it is not in the list,
                // and the tab row and indicator below both test for that value. For example, if
                // CONSOLE is the first remaining entry, selecting it gives 0, while selecting the
                // dashboard gives -1.
                val selectedScrollableIndex = scrollableTabs.indexOf(uiState.currentTab)
                // Every tab except DASHBOARD is in scrollableTabs, so for any current tab exactly
                // one of isDashSelected and selectedScrollableIndex >= 0 is true. This keeps
                // exactly one highlighted control in the bar.
                val isDashSelected = uiState.currentTab == AppTab.DASHBOARD

                // The 56dp row holds the 68dp pinned box, a 1dp divider and the tab row. The tab
                // row takes all the remaining width through weight(1f) and scrolls within it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // PINNED LEFT TAB (DASHBOARD)
                    Box(
                        modifier = Modifier
                            .width(68.dp)
                            .fillMaxHeight()
                            .clickable { viewModel.selectTab(AppTab.DASHBOARD) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Icon and label are stacked and centred with no horizontal padding, which
                        // leaves the full 68dp width of the box to the label.
                        Column(
                            modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The gold-when-selected, secondary-otherwise tint is the same rule
                            // the scrollable tabs use below, so the pinned button looks like one
                            // of them.
                            Icon(
                                imageVector = Icons.Default.Home,
                                contentDescription = "DASH",
                                modifier = Modifier.size(20.dp),
                                tint = if (isDashSelected) lyraPrimaryGold else lyraTextSecondary
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // The label uses the same 10sp size and the same Black-versus-Bold
                            // weight switch as the scrollable tab labels.
                            Text(
                                text = "DASH",
                                color = if (isDashSelected) lyraPrimaryGold else lyraTextSecondary,
                                fontSize = 10.sp,
                                fontWeight = if (isDashSelected) FontWeight.Black else FontWeight.Bold
                            )
                        }

                        // Indicator line for selected Dash tab
                        if (isDashSelected) {
                            // The bar sits at the bottom of the 56dp box and spans its 68dp width.
                            // It stands in for the tab row indicator, which draws nothing while
                            // the dashboard is selected.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(3.dp)
                                    .align(Alignment.BottomCenter)
                                    .background(lyraPrimaryGold)
                            )
                        }
                    }

                    // Separator line
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .height(32.dp)
                            .background(lyraBorder)
                    )

                    // SCROLLABLE TABS
                    ScrollableTabRow(
                        selectedTabIndex = if (selectedScrollableIndex >= 0) selectedScrollableIndex else 0,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        containerColor = lyraSurface,
                        contentColor = lyraPrimaryGold,
                        edgePadding = 4.dp,
                        indicator = { tabPositions ->
                            if (selectedScrollableIndex >= 0 && selectedScrollableIndex < tabPositions.size) {
                                // The indicator lambda draws only when the index is a valid
                                // position, so nothing in the strip is underlined while the
                                // dashboard is active. In that case selectedTabIndex is given 0
                                // instead of -1, so the row may scroll toward its first tab.
                                TabRowDefaults.SecondaryIndicator(
                                    modifier = Modifier.tabIndicatorOffset(tabPositions[selectedScrollableIndex]),
                                    height = 3.dp,
                                    color = lyraPrimaryGold
                                )
                            }
                        },
                        divider = {}
                    ) {
                        // One Tab is emitted per entry of scrollableTabs, in that list's order, so
                        // each Tab's position matches the index computed by indexOf above.
                        // Changing the order or filtering here without changing that list would
                        // underline the wrong tab.
                        scrollableTabs.forEach { tab ->
                            val isSelected = uiState.currentTab == tab
                            Tab(
                                selected = isSelected,
                                onClick = { viewModel.selectTab(tab) },
                                text = {
                                    Text(
                                        text = when (tab) {
                                            // DASHBOARD never reaches this branch because it was
                                            // filtered out. The when is used as an expression with
                                            // no else, so it must name every enum entry to
                                            // compile, and a new AppTab entry needs a label here.
                                            AppTab.DASHBOARD -> "DASH"
                                            AppTab.CONSOLE -> "CONSOLE"
                                            AppTab.CALENDAR -> "CALENDAR"
                                            AppTab.TODO -> "TODOS"
                                            // Several labels differ from the enum names: REMINDERS
                                            // shows ALERTS, SUBSCRIPTIONS shows SUBS, AI_ASSISTANT
                                            // shows COPILOT and ATTENTION shows WATCHLIST. The
                                            // icon's contentDescription uses tab.name, so
                                            // accessibility services read the enum name rather
                                            // than the visible label.
                                            AppTab.REMINDERS -> "ALERTS"
                                            AppTab.PERMITS -> "PERMITS"
                                            AppTab.SUBSCRIPTIONS -> "SUBS"
                                            AppTab.AI_ASSISTANT -> "COPILOT"
                                            AppTab.NOTES -> "NOTES"
                                            AppTab.ATTENTION -> "WATCHLIST"
                                            AppTab.PERIGEE -> "PERIGEE"
                                            AppTab.SIDEREAL -> "SIDEREAL"
                                            AppTab.ARCHIVE -> "ARCHIVE"
                                        },
                                        color = if (isSelected) lyraPrimaryGold else lyraTextSecondary,
                                        fontSize = 10.sp,
                                        fontWeight = if (isSelected) FontWeight.Black else FontWeight.Bold
                                    )
                                },
                                icon = {
                                    Icon(
                                        imageVector = when (tab) {
                                            // As with the labels, the DASHBOARD branch only keeps
                                            // this when exhaustive. It uses the same Home icon as
                                            // the pinned button.
                                            AppTab.DASHBOARD -> Icons.Default.Home
                                            AppTab.CONSOLE -> Icons.Default.Notifications
                                            AppTab.CALENDAR -> Icons.Default.CalendarMonth
                                            AppTab.TODO -> Icons.Default.CheckCircle
                                            AppTab.REMINDERS -> Icons.Default.NotificationsActive
                                            AppTab.PERMITS -> Icons.Default.Badge
                                            AppTab.SUBSCRIPTIONS -> Icons.Default.CreditCard
                                            AppTab.AI_ASSISTANT -> Icons.Default.AutoAwesome
                                            AppTab.NOTES -> Icons.Default.Description
                                            AppTab.ATTENTION -> Icons.Default.Visibility
                                            AppTab.PERIGEE -> Icons.Default.DateRange
                                            AppTab.SIDEREAL -> Icons.Default.Info
                                            AppTab.ARCHIVE -> Icons.Default.Refresh
                                        },
                                        contentDescription = tab.name,
                                        modifier = Modifier.size(20.dp),
                                        tint = if (isSelected) lyraPrimaryGold else lyraTextSecondary
                                    )
                                }
                            )
                        }
                    }
                }
            }
        },
        containerColor = lyraBackground
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // The body depends only on currentTab. Switching tabs removes the previous screen from
            // composition, so anything a screen keeps in plain remember is lost, while whatever
            // lives in uiState is there again when the tab returns.
            when (uiState.currentTab) {
                AppTab.DASHBOARD -> {
                    DashboardScreen(
                        currentBriefing = uiState.currentBriefing,
                        perigeeSnapshot = uiState.perigeeSnapshot,
                        siderealSnapshot = uiState.siderealSnapshot,
                        reminders = uiState.reminders,
                        fieldNotes = uiState.fieldNotes,
                        onTabSelected = { viewModel.selectTab(it) },
                        onAddSoundMoneyClick = { viewModel.navigateToSiderealSubmenu(SiderealSubmenu.SOUND_MONEY) },
                        onToggleChecklistDone = { item -> viewModel.toggleChecklistCompletion(item, LocalDate.now(ZoneId.of("America/New_York"))) },
                        onSnoozeTodo = { todoItemId, targetDate, shiftSchedule -> viewModel.snoozeTodoItem(todoItemId, targetDate, shiftSchedule) },
                        onRefresh = { viewModel.generateFlashReport() },
                        onSyncWithSbx = { viewModel.syncWithSbx(false) },
                        syncStatusText = uiState.syncStatusText,
                        onCheckUpdates = { viewModel.checkForAppUpdate() },
                        isCheckingUpdates = uiState.isCheckingUpdates
                    )
                }
                AppTab.CONSOLE -> {
                    // The console gets the same generateFlashReport, syncWithSbx(false) and
                    // checkForAppUpdate calls as the dashboard, so both screens trigger identical
                    // actions. Edited settings go back whole through updateAiSettings and
                    // updateVoiceSettings, and host edits go through setCustomSbxHost.
                    BriefingScreen(
                        briefing = uiState.currentBriefing,
                        isLoading = uiState.isLoading,
                        nextScheduledRoutine = uiState.nextScheduledRoutine,
                        onGenerateFlash = { viewModel.generateFlashReport() },
                        syncState = uiState.syncState,
                        syncStatusText = uiState.syncStatusText,
                        lastSyncTimestamp = uiState.lastSyncTimestamp,
                        onSyncNow = { viewModel.syncWithSbx(false) },
                        customSbxHost = uiState.customSbxHost,
                        onUpdateHost = { viewModel.setCustomSbxHost(it) },
                        aiSettings = uiState.aiSettings,
                        onUpdateAiSettings = { viewModel.updateAiSettings(it) },
                        voiceSettings = uiState.voiceSettings,
                        isSpeaking = uiState.isSpeaking,
                        onSpeakText = { text, isAlert -> viewModel.speakText(text, isAlert) },
                        onStopSpeaking = { viewModel.stopSpeaking() },
                        onUpdateVoiceSettings = { viewModel.updateVoiceSettings(it) },
                        onTestVoice = { viewModel.testVoice() },
                        onCheckUpdates = { viewModel.checkForAppUpdate() },
                        isCheckingUpdates = uiState.isCheckingUpdates
                    )
                }
                AppTab.CALENDAR -> {
                    CalendarScreen(
                        selectedCalendarDate = uiState.selectedCalendarDate,
                        events = uiState.perigeeSnapshot?.allEvents ?: emptyList(),
                        checklistItems = uiState.perigeeSnapshot?.checklistItems ?: emptyList(),
                        reminders = uiState.reminders,
                        people = uiState.perigeeSnapshot?.allPeople ?: emptyList(),
                        onDateSelected = { viewModel.setSelectedCalendarDate(it) },
                        onMonthChanged = { viewModel.navigateCalendarMonth(it) },
                        onResetToToday = { viewModel.resetCalendarDateToToday() },
                        onToggleChecklistDone = { item, date -> viewModel.toggleChecklistCompletion(item, date) },
                        onNavigateToTodosForDate = { date ->
                            viewModel.setSelectedTodoDate(date)
                            viewModel.selectTab(AppTab.TODO)
                        },
                        onNavigateToPerigee = { viewModel.selectTab(AppTab.PERIGEE) },
                        onNavigateToReminders = { viewModel.selectTab(AppTab.REMINDERS) },
                        onAddEvent = { e -> viewModel.saveEvent(e) }
                    )
                }
                AppTab.TODO -> {
                    // The full checklist list is passed along with selectedTodoDate, with no
                    // filtering by date at this level. A null snapshot yields an empty list.
                    val allChecklistItems = uiState.perigeeSnapshot?.checklistItems ?: emptyList()
                    
                    TodoScreen(
                        checklistItems = allChecklistItems,
                        selectedTodoDate = uiState.selectedTodoDate,
                        onDateSelected = { viewModel.setSelectedTodoDate(it) },
                        onDayChanged = { viewModel.navigateTodoDate(it) },
                        onResetToToday = { viewModel.resetTodoDateToToday() },
                        onToggleChecklistDone = { item, date -> viewModel.toggleChecklistCompletion(item, date) },
                        onAddChecklistItem = { viewModel.saveChecklistItem(it) },
                        onDeleteChecklistItem = { viewModel.deleteChecklistItem(it) },
                        onSnoozeTodo = { todoItemId, targetDate, shiftSchedule -> viewModel.snoozeTodoItem(todoItemId, targetDate, shiftSchedule) },
                        onSilenceTodo = { todoItemId, targetDate -> viewModel.silenceTodoItem(todoItemId, targetDate) }
                    )
                }
                // ReminderScreen only forwards user actions to the view model; snooze and mute dates are
                // passed through unchanged.
                AppTab.REMINDERS -> {
                    ReminderScreen(
                        reminders = uiState.reminders,
                        onSaveReminder = { viewModel.saveReminder(it) },
                        onDeleteReminder = { viewModel.deleteReminder(it) },
                        onSnoozeReminder = { id, targetDate, alsoSnoozeLinkedTodo -> viewModel.snoozeReminder(id, targetDate, alsoSnoozeLinkedTodo) },
                        onMuteReminder = { id, untilDate -> viewModel.muteReminder(id, untilDate) },
                        onAcknowledgeReminder = { viewModel.acknowledgeReminder(it) },
                        onMarkHandled = { viewModel.markReminderHandled(it) }
                    )
                }
                AppTab.PERMITS -> {
                    // Permits and subscriptions share one attachmentsMap and one
                    // addDocumentAttachment call. The parentType and parentId supplied by each
                    // screen are the only thing that tells their attachments apart.
                    PermitsLicensesScreen(
                        permits = uiState.permits,
                        attachmentsMap = uiState.attachmentsMap,
                        onAddPermit = { viewModel.savePermit(it) },
                        onDeletePermit = { viewModel.deletePermit(it) },
                        onMarkPermitRenewed = { permit, newExpirationDate -> viewModel.markPermitRenewed(permit, newExpirationDate) },
                        onAddAttachment = { parentType, parentId, uri, displayName -> viewModel.addDocumentAttachment(parentType, parentId, uri, displayName) },
                        onDeleteAttachment = { viewModel.deleteDocumentAttachment(it) },
                        onSyncWithSbx = { viewModel.syncWithSbx(false) }
                    )
                }
                AppTab.SUBSCRIPTIONS -> {
                    // This mirrors the permits wiring. advanceSubscriptionBillingCycle takes only
                    // the subscription, with no date from this layer.
                    SubscriptionsScreen(
                        subscriptions = uiState.subscriptions,
                        attachmentsMap = uiState.attachmentsMap,
                        onAddSubscription = { viewModel.saveSubscription(it) },
                        onDeleteSubscription = { viewModel.deleteSubscription(it) },
                        onAdvanceBillingCycle = { viewModel.advanceSubscriptionBillingCycle(it) },
                        onAddAttachment = { parentType, parentId, uri, displayName -> viewModel.addDocumentAttachment(parentType, parentId, uri, displayName) },
                        onDeleteAttachment = { viewModel.deleteDocumentAttachment(it) },
                        onSyncWithSbx = { viewModel.syncWithSbx(false) }
                    )
                }
                AppTab.AI_ASSISTANT -> {
                    AiAssistantScreen(
                        aiChatMessages = uiState.aiChatMessages,
                        isAiResponding = uiState.isAiResponding,
                        aiSettings = uiState.aiSettings,
                        perigeeSnapshot = uiState.perigeeSnapshot,
                        onSendMessage = { viewModel.sendAiAssistantMessage(it) },
                        onClearChat = { viewModel.clearAiChatHistory() },
                        onExecuteAction = { action ->
                            // Navigate to appropriate tab based on action type
                            if (action.type.contains("PERMIT")) {
                                viewModel.selectTab(AppTab.PERMITS)
                            } else if (action.type.contains("SUBSCRIPTION")) {
                                viewModel.selectTab(AppTab.SUBSCRIPTIONS)
                            } else if (action.type.contains("TODO")) {
                                val date = action.date
                                if (date != null) {
                                    // LocalDate.parse expects the ISO year-month-day form. A null
                                    // or unparsable value is ignored, which leaves the previously
                                    // selected date in place but still switches tabs below.
                                    try {
                                        val parsedDate = java.time.LocalDate.parse(date)
                                        viewModel.setSelectedTodoDate(parsedDate)
                                    } catch (e: Exception) {}
                                }
                                // The tab switch runs whether or not a date was applied.
                                viewModel.selectTab(AppTab.TODO)
                            } else if (action.type.contains("EVENT")) {
                                // Events are placed on the calendar by their start date rather
                                // than action.date.
                                val date = action.startDate
                                if (date != null) {
                                    try {
                                        val parsedDate = java.time.LocalDate.parse(date)
                                        viewModel.setSelectedCalendarDate(parsedDate)
                                    } catch (e: Exception) {}
                                }
                                viewModel.selectTab(AppTab.CALENDAR)
                            } else if (action.type.contains("REMINDER")) {
                                viewModel.selectTab(AppTab.REMINDERS)
                            } else if (action.type.contains("NOTE")) {
                                viewModel.selectTab(AppTab.NOTES)
                            } else if (action.type.contains("ATTENTION")) {
                                viewModel.selectTab(AppTab.ATTENTION)
                            } else if (action.type.contains("FINANCIAL")) {
                                // FINANCIAL actions open the sidereal tab without choosing a
                                // submenu. That screen then shows whatever selectedSiderealSubmenu
                                // already holds.
                                viewModel.selectTab(AppTab.SIDEREAL)
                            } else {
                                // Fallback to calendar
                                val date = action.date
                                // Any type matching none of the checks above falls back to the
                                // calendar. It uses action.date, not startDate, when one is
                                // present and parses.
                                if (date != null) {
                                    try {
                                        val parsedDate = java.time.LocalDate.parse(date)
                                        viewModel.setSelectedCalendarDate(parsedDate)
                                    } catch (e: Exception) {}
                                }
                                viewModel.selectTab(AppTab.CALENDAR)
                            }
                        }
                    )
                }
                AppTab.NOTES -> {
                    // Notes read the same fieldNotes list the dashboard receives, so pins and
                    // edits made here show up there as well.
                    NotesScreen(
                        notes = uiState.fieldNotes,
                        onAddNote = { viewModel.saveFieldNote(it) },
                        onDeleteNote = { viewModel.deleteFieldNote(it) },
                        onTogglePin = { viewModel.togglePinFieldNote(it) }
                    )
                }
                AppTab.ATTENTION -> {
                    // Both this screen and the sidereal screen save and delete through
                    // saveSpecialAttention and deleteSpecialAttention. Only this one reads
                    // uiState.specialAttention and can toggle an item active.
                    SpecialAttentionScreen(
                        items = uiState.specialAttention,
                        onSaveItem = { viewModel.saveSpecialAttention(it) },
                        onDeleteItem = { viewModel.deleteSpecialAttention(it) },
                        onToggleActive = { viewModel.toggleSpecialAttentionActive(it) }
                    )
                }
                AppTab.PERIGEE -> {
                    // The whole snapshot is passed and may be null. savePerson receives a date
                    // together with the person, both as supplied by the screen. Events saved here
                    // use the same saveEvent call as the calendar.
                    PerigeeScreen(
                        snapshot = uiState.perigeeSnapshot,
                        onRecordRentPayment = { viewModel.recordRentPayment() },
                        onAddPerson = { person, date -> viewModel.savePerson(person, date) },
                        onDeletePerson = { viewModel.deletePerson(it) },
                        onAddEvent = { e -> viewModel.saveEvent(e) },
                        onDeleteEvent = { viewModel.deleteEvent(it) },
                        onAddRentPayment = { p -> viewModel.saveRentPayment(p) },
                        onDeleteRentPayment = { viewModel.deleteRentPayment(it) }
                    )
                }
                AppTab.SIDEREAL -> {
                    // refreshTacticalWire is always called with true from this screen.
                    // markOsintRead receives an explicit read flag, while toggleOsintStarred takes
                    // only the id. onReadAloud reuses speakText, the same call the console's
                    // speech controls use.
                    SiderealScreen(
                        snapshot = uiState.siderealSnapshot,
                        tacticalWire = uiState.tacticalWire,
                        sentinelSettings = uiState.sentinelSettings,
                        upmaHistory = uiState.upmaHistory,
                        upmaAnalyticsSummary = uiState.upmaAnalyticsSummary,
                        commodityHistoryMap = uiState.commodityHistoryMap,
                        selectedSiderealSubmenu = uiState.selectedSiderealSubmenu,
                        onSelectSiderealSubmenu = { viewModel.selectSiderealSubmenu(it) },
                        onUpdateSentinelSettings = { viewModel.updateSentinelSettings(it) },
                        onAddWeatherLocation = { loc -> viewModel.saveWeatherLocation(loc) },
                        onDeleteWeatherLocation = { viewModel.deleteWeatherLocation(it) },
                        onAddItem = { item -> viewModel.saveSpecialAttention(item) },
                        onDeleteItem = { viewModel.deleteSpecialAttention(it) },
                        onAddFinancialAsset = { asset -> viewModel.saveFinancialAsset(asset) },
                        onDeleteFinancialAsset = { viewModel.deleteFinancialAsset(it) },
                        onRefreshMarketPrices = { viewModel.refreshMarketPrices() },
                        isSyncingPrices = uiState.isSyncingPrices,
                        onRefreshTacticalIntel = { viewModel.refreshTacticalWire(true) },
                        isSyncingWire = uiState.isSyncingWire,
                        onToggleOsintRead = { id, isRead -> viewModel.markOsintRead(id, isRead) },
                        onToggleOsintStarred = { viewModel.toggleOsintStarred(it) },
                        onReadAloud = { text, isAlert -> viewModel.speakText(text, isAlert) }
                    )
                }
                AppTab.ARCHIVE -> {
                    // The archive only displays recentBriefings and is given no callbacks.
                    ArchiveScreen(
                        briefings = uiState.recentBriefings
                    )
                }
            }
        }
    }

    // Show the update dialog when update info is available
    uiState.updateInfo?.let { update ->
        val uriHandler = LocalUriHandler.current
        // The dialog is composed after the Scaffold, so it appears above whatever tab is showing
        // for as long as updateInfo is non-null. uriHandler is read above during composition
        // because a CompositionLocal can only be read inside a composable, not inside the
        // onDownload lambda.
        UpdateDialog(
            updateInfo = update,
            onDismiss = { viewModel.dismissUpdateDialog() },
            // Hands the release's download URL to the system, which fetches the APK for the installer.
            onDownload = { uriHandler.openUri(update.fileUrl) },
            isCheckingUpdates = uiState.isCheckingUpdates
        )
    }
}
