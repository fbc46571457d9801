/*
 * Supplies building blocks for a changelog dialog: a small close icon, a scrollable release list
 * and a bold close-button label. The release list reads LyraVersion.RELEASES and draws one
 * ChangelogReleaseCard per entry under a short caption.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.lyra.theme.lyraTextSecondary
import com.example.lyra.version.LyraVersion

/**
 * The contentDescription is what accessibility services announce for this icon, so it is not
 * purely decorative.
 */
@Composable
internal fun ChangelogCloseIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(18.dp),
        tint = lyraTextSecondary
    )
}

/**
 * The 500.dp height cap bounds the whole column, so a long release list scrolls inside the
 * LazyColumn instead of stretching the dialog.
 */
@Composable
internal fun ChangelogReleases() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 500.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Historical backlog of all system patches, features, and migrations:",
            style = MaterialTheme.typography.bodySmall.copy(
                color = lyraTextSecondary,
                fontSize = 11.sp
            ),
            modifier = Modifier.padding(bottom = 10.dp)
        )

        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Cards follow the order of LyraVersion.RELEASES; with no key given, items are tracked
            // by position.
            items(LyraVersion.RELEASES) { release ->
                ChangelogReleaseCard(release = release)
            }
        }
    }
}

/**
 * The RowScope receiver means this can only be called from row content, such as a button's content
 * slot.
 */
@Composable
internal fun RowScope.CloseButtonLabel() {
    Text(
        text = "CLOSE",
        fontWeight = FontWeight.Bold,
        fontSize = 12.sp
    )
}
