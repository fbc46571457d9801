package com.example.lyra.core.vega.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTertiaryGreen
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

/**
 * Installed version against the hub's newest release. The download button shows only when a newer
 * release is there; while a check runs it shows a spinner and cannot be pressed.
 */
@Composable
fun UpdateDialog(
    updateInfo: AppUpdateInfo,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    isCheckingUpdates: Boolean
) {
    val (status, statusColor) = when {
        updateInfo.errorMessage != null -> "HUB UNREACHABLE: ${updateInfo.errorMessage}" to lyraAlertRed
        updateInfo.isUpdateAvailable -> "UPDATE AVAILABLE" to lyraPrimaryGold
        else -> "UP TO DATE" to lyraTertiaryGreen
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = lyraSurface,
        title = {
            Text("${updateInfo.appName} RELEASES", fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, color = lyraPrimaryGold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(status, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 13.sp, color = statusColor)
                Text("Installed: ${updateInfo.currentVersion}", fontFamily = FontFamily.Monospace, color = lyraTextPrimary)
                Text(
                    "Repository: ${updateInfo.latestVersion}" + if (updateInfo.isPreview) " (preview)" else "",
                    fontFamily = FontFamily.Monospace,
                    color = lyraTextPrimary
                )
                if (updateInfo.fileName.isNotBlank()) {
                    Text(updateInfo.fileName, fontSize = 11.sp, color = lyraTextSecondary)
                }
            }
        },
        confirmButton = {
            if (updateInfo.isUpdateAvailable) {
                Button(
                    onClick = onDownload,
                    enabled = !isCheckingUpdates,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold, contentColor = Color.Black)
                ) {
                    if (isCheckingUpdates) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color.Black, strokeWidth = 2.dp)
                    } else {
                        Text("DOWNLOAD", fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("CLOSE", fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, color = lyraTextSecondary)
            }
        }
    )
}
