package com.example.lyra.ui.briefing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

// Pieces of the briefing screen's host dialog: the host-entry column with the
// repo update check button, and the dialog's confirm and dismiss buttons.

@Composable
private fun HostEntryColumn(
    isCheckingUpdates: Boolean,
    onUpdateHost: (String) -> Unit,
    onCheckUpdates: () -> Unit,
    tempHostState: MutableState<String>
) {
    // Edits go into the caller-owned state, so the typed host survives recomposition and is shared
    // with the confirm button; nothing is committed until a button calls onUpdateHost.
    var tempHost by tempHostState
    Column {
        Text(
            text = "Specify IP or hostname of the SBX server hosting lyra-hub on port 8443:",
            style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
        )

        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = tempHost, onValueChange = { tempHost = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Host") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = lyraTextPrimary, unfocusedTextColor = lyraTextPrimary,
                focusedBorderColor = lyraPrimaryGold, unfocusedBorderColor = lyraBorder
            )
        )

        Spacer(Modifier.height(14.dp))
        // The host is saved before the check runs so the check targets the newly typed server; the
        // button stays disabled while a check is in progress, which also blocks repeat taps.
        Button(
            onClick = {
                onUpdateHost(tempHost)
                // Request a fresh remote-update check using the chosen SBX server.
                onCheckUpdates()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isCheckingUpdates,
            colors = ButtonDefaults.buttonColors(
                containerColor = lyraSecondaryCyan, contentColor = Color.Black
            )
        ) {
            // Swapping the button content keeps the same 16dp leading slot and 8dp gap, so the
            // label position stays steady between states.
            if (isCheckingUpdates) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.Black,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "CHECKING SBX...",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            } else {
                // The contentDescription is null because the text label beside the icon already
                // describes the action.
                Icon(
                    Icons.Default.Refresh, contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "CHECK FOR REPO UPDATES",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun HostConfirmButton(
    onUpdateHost: (String) -> Unit,
    tempHostState: MutableState<String>,
    showHostDialogState: MutableState<Boolean>
) {
    // Reads the same state the text field writes, so OK commits whatever is typed at the moment of
    // the tap, including an empty string.
    val tempHost by tempHostState
    var showHostDialog by showHostDialogState
    // Commits the host before closing the dialog; unlike the update button, this does not start a
    // check.
    Button(
        onClick = { onUpdateHost(tempHost); showHostDialog = false },
        colors = ButtonDefaults.buttonColors(
            containerColor = lyraPrimaryGold, contentColor = Color.Black
        )
    ) { Text("OK") }
}

@Composable
private fun HostDismissButton(showHostDialogState: MutableState<Boolean>) {
    // Closing only flips the shared flag; the typed host is left in its state unsaved and is not
    // reset here.
    var showHostDialog by showHostDialogState
    OutlinedButton(
        onClick = { showHostDialog = false },
        border = BorderStroke(1.dp, lyraBorder)
    ) { Text("Cancel") }
}
