/*
 * Shows a list of attachments supplied by the caller and lets the user add, view, open or delete
 * them, while storage stays with the caller's callbacks. A file picked in the system content
 * picker is held in pendingUri while a label dialog is open, and ATTACH passes the Uri and an
 * optional label to onAddAttachmentUri. Each AttachmentItemCard sends a tap either to
 * FullScreenImageViewerDialog, through the shared previewImagePath state, or to an outside app via
 * DocumentAttachmentManager.getViewIntent. Both the thumbnail and the viewer decode through
 * decodeSampledFile on the IO dispatcher, with different target sizes. readOnly hides the ADD and
 * delete controls but keeps viewing and opening.
 */
package com.example.lyra.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.lyra.data.media.DocumentAttachmentManager
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The composable owns only short-lived UI state; the list comes from attachments, so an added or
 * deleted item shows only once the caller passes an updated list. onDeleteAttachment receives
 * DocumentAttachment.id, and the header shows titleHeader together with the current count.
 */
@Composable
fun DocumentAttachmentsView(
    attachments: List<DocumentAttachment>,
    onAddAttachmentUri: (Uri, String?) -> Unit,
    onDeleteAttachment: (Long) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    titleHeader: String = "SUPPORTING DOCUMENTATION & MEDIA"
) {
    // Read here because composition locals can't be read inside the click lambdas below, which use
    // this context to start the viewing activity or show a toast.
    val context = LocalContext.current

    // State for full-screen image preview viewer
    var previewImagePath by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Dialog for entering file description/label before attachment
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    // Holds the raw text as typed; trimming and the blank-to-null rule are applied only when
    // ATTACH is pressed.
    var pendingLabel by remember { mutableStateOf("") }
    // The dialog shows only while this flag is set and pendingUri is non-null; every exit (CANCEL,
    // ATTACH, dismiss) clears both.
    var showLabelDialog by remember { mutableStateOf(false) }

    // Open content file picker launcher (select any type of document/PDF/image/video/audio)
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // A cancelled picker returns null and changes nothing; a real pick also wipes any
            // label left over from the previous attach before the dialog opens.
            pendingUri = uri
            pendingLabel = ""
            showLabelDialog = true
        }
    }

    // Modal classification label dialog
    if (showLabelDialog && pendingUri != null) {
        // A back press or an outside tap discards the pick just like CANCEL, without calling
        // onAddAttachmentUri.
        Dialog(onDismissRequest = {
            showLabelDialog = false
            pendingUri = null
        }) {
            Card(
                modifier = Modifier.padding(16.dp),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = lyraSurface),
                border = BorderStroke(1.dp, lyraBorder)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "// ATTACH MEDIA //",
                        color = lyraPrimaryGold,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Specify document classification / label (optional):",
                        color = lyraTextPrimary,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = pendingLabel,
                        onValueChange = { pendingLabel = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Description", fontSize = 11.sp) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(
                            onClick = {
                                showLabelDialog = false
                                pendingUri = null
                            }
                        ) {
                            Text("CANCEL", color = lyraTextSecondary, fontSize = 12.sp)
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        // For example, a label of "  Invoice 2 " is passed as "Invoice 2", and one
                        // made only of spaces is passed as null. The state is cleared after the
                        // callback, which closes the dialog whatever the caller does with the
                        // file.
                        Button(
                            onClick = {
                                pendingUri?.let { uri ->
                                    onAddAttachmentUri(uri, pendingLabel.trim().takeIf { it.isNotBlank() })
                                }
                                showLabelDialog = false
                                pendingUri = null
                            },
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold)
                        ) {
                            Text("ATTACH", color = lyraBackground, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }

    // Full-screen image previewer
    previewImagePath?.let { (path, title) ->
        FullScreenImageViewerDialog(
            imagePath = path,
            title = title,
            onDismiss = { previewImagePath = null }
        )
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Section Header row with Add button (when not read-only)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With the default header and three items this reads "// SUPPORTING DOCUMENTATION &
            // MEDIA (3) //"; an empty list shows (0) together with the empty-state box below.
            Text(
                text = "// $titleHeader (${attachments.size}) //",
                color = lyraPrimaryGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )

            if (!readOnly) {
                OutlinedButton(
                    onClick = { filePickerLauncher.launch("*/*") },
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraSecondaryCyan),
                    border = BorderStroke(1.dp, lyraSecondaryCyan.copy(alpha = 0.6f)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("ADD", fontSize = 10.sp)
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        if (attachments.isEmpty()) {
            // Empty state
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, lyraBorder.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.2f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "NO COPIES OR MEDIA ATTACHED",
                    color = lyraTextSecondary.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                    letterSpacing = 1.sp
                )
            }
        } else {
            // Load and display list of copies
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each card's callbacks close over its own doc, so viewing, opening and deleting
                // all act on the item that was tapped.
                attachments.forEach { doc ->
                    AttachmentItemCard(
                        doc = doc,
                        onViewImage = { path, title ->
                            previewImagePath = Pair(path, title)
                        },
                        onOpenExternal = {
                            try {
                                // Any exception from building the intent or starting the activity,
                                // including Android's ActivityNotFoundException when no app
                                // handles the intent, ends in a short toast naming the MIME type
                                // instead of a crash.
                                val viewIntent = DocumentAttachmentManager.getViewIntent(context, doc)
                                context.startActivity(viewIntent)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    context,
                                    "No app available to open ${doc.mimeType}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        },
                        onDelete = {
                            onDeleteAttachment(doc.id)
                        },
                        readOnly = readOnly
                    )
                }
            }
        }
    }
}

/**
 * One attachment row. Tapping the card and tapping VIEW/OPEN do the same thing: images go to
 * onViewImage with the file path and name, and every other type goes to onOpenExternal. readOnly
 * removes only the delete button.
 */
@Composable
private fun AttachmentItemCard(
    doc: DocumentAttachment,
    onViewImage: (String, String) -> Unit,
    onOpenExternal: () -> Unit,
    onDelete: () -> Unit,
    readOnly: Boolean
) {
    val isImg = doc.isImage()
    // These two flags drive the badge, the click route and the button text. When both are set the
    // badge says PDF, because isPdf is tested first in each when.
    val isPdf = doc.isPdf()

    // Perform async thumbnail preview decoding
    val thumbnailState = if (isImg) {
        // Keyed on doc.filePath, so the decode restarts when the card is shown for a different
        // file. For non-images thumbnailState is null and no decode runs.
        produceState<Bitmap?>(initialValue = null, doc.filePath) {
            // BitmapFactory reads the file, so it runs on the IO dispatcher to keep the main
            // thread free; the state stays null until the decode finishes.
            value = withContext(Dispatchers.IO) {
                // loadThumbnail decodes a downsampled copy; a missing or undecodable file gives
                // null, which falls back to the type badge.
                loadThumbnail(doc)
            }
        }
    } else null

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, lyraBorder, RoundedCornerShape(6.dp))
            .clickable {
                if (isImg) {
                    onViewImage(doc.filePath, doc.fileName)
                } else {
                    onOpenExternal()
                }
            },
        shape = RoundedCornerShape(6.dp),
        colors = CardDefaults.cardColors(containerColor = lyraSurface.copy(alpha = 0.85f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Preview / Type icon block
            val thumbnail = thumbnailState?.value
            // The thumbnail replaces the badge only after a successful decode. While decoding, and
            // after a failed decode, an image still shows the IMG badge.
            if (isImg && thumbnail != null) {
                Image(
                    bitmap = thumbnail.asImageBitmap(),
                    contentDescription = doc.fileName,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .border(1.dp, lyraBorder, RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Draw generic type badge icon
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(
                            when {
                                isPdf -> lyraAlertRed.copy(alpha = 0.2f)
                                isImg -> lyraSecondaryCyan.copy(alpha = 0.2f)
                                else -> lyraSecondaryCyan.copy(alpha = 0.2f)
                            },
                            RoundedCornerShape(4.dp)
                        )
                        .border(
                            1.dp,
                            when {
                                isPdf -> lyraAlertRed.copy(alpha = 0.5f)
                                isImg -> lyraSecondaryCyan.copy(alpha = 0.5f)
                                else -> lyraSecondaryCyan.copy(alpha = 0.5f)
                            },
                            RoundedCornerShape(4.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // For example, a PDF shows "PDF" in the alert color, an image whose thumbnail
                    // isn't ready shows "IMG", and anything else shows "DOC".
                    Text(
                        text = if (isPdf) "PDF" else if (isImg) "IMG" else "DOC",
                        color = when {
                            isPdf -> lyraAlertRed
                            isImg -> lyraSecondaryCyan
                            else -> lyraSecondaryCyan
                        },
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.width(10.dp))

            // weight(1f) gives the text column the width left after the badge and buttons, so a
            // long file name is clipped to one line instead of pushing the buttons off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Custom label
                if (!doc.label.isNullOrBlank()) {
                    // Shown only for a non-blank label; the smart cast from isNullOrBlank lets
                    // uppercase be called on the nullable field.
                    Text(
                        text = doc.label.uppercase(),
                        color = lyraPrimaryGold,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp
                    )
                }

                // File Name
                Text(
                    text = doc.fileName,
                    color = lyraTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )

                // File properties: size and MIME type
                Text(
                    text = "${doc.formattedSize()} • ${doc.mimeType}",
                    color = lyraTextSecondary,
                    fontSize = 10.sp
                )
            }

            // Actions Row
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Preview / Open button
                OutlinedButton(
                    onClick = {
                        if (isImg) {
                            onViewImage(doc.filePath, doc.fileName)
                        } else {
                            onOpenExternal()
                        }
                    },
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextPrimary),
                    border = BorderStroke(1.dp, lyraBorder),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text(if (isImg) "VIEW" else "OPEN", fontSize = 10.sp)
                }

                // Delete (if not readonly)
                if (!readOnly) {
                    Spacer(modifier = Modifier.width(6.dp))
                    // Deletion goes straight to the callback, with no confirmation step in this
                    // composable.
                    OutlinedButton(
                        onClick = onDelete,
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraAlertRed),
                        border = BorderStroke(1.dp, lyraAlertRed.copy(alpha = 0.5f)),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier.size(14.dp))
                    }
                }
            }
        }
    }
}

/**
 * The 160 px target keeps the bitmap behind the 48 dp thumbnail small. Any Exception thrown while
 * decoding becomes null, which leaves the type badge in place.
 */
private fun loadThumbnail(doc: DocumentAttachment): Bitmap? {
    return try {
        decodeSampledFile(doc.filePath, targetSize = 160)
    } catch (e: Exception) {
        null
    }
}

/**
 * Decodes in two passes: the first reads only the dimensions, and the second decodes pixels at a
 * power-of-two reduction so that neither side exceeds targetSize. Returns null when the file can't
 * be decoded.
 */
private fun decodeSampledFile(path: String, targetSize: Int): Bitmap? {
    // With inJustDecodeBounds set, no pixels are allocated and only outWidth and outHeight are
    // filled. If the file can't be read they are -1, so the loop below never runs and the second
    // decode returns null.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    // Integer division can overshoot: a 161x100 image at target 160 stops at 2 and decodes to
    // about 80x50, roughly half the target.
    var sampleSize = 1
    // Double the sample size until both dimensions fit within the target size
    while (options.outWidth / sampleSize > targetSize || options.outHeight / sampleSize > targetSize) {
        // For example, a 1000x600 image at a target of 160 stops at 8, giving 125x75.
        sampleSize *= 2
    }
    // A fresh Options object is used so that inJustDecodeBounds from the first pass is not carried
    // over and real pixels are decoded.
    val finalOptions = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
    }
    return BitmapFactory.decodeFile(path, finalOptions)
}

// Full-screen preview of an attached image: the picture fitted to the screen, with its title and a
// close button on top.
@Composable
private fun FullScreenImageViewerDialog(
    imagePath: String,
    title: String,
    onDismiss: () -> Unit
) {
    val displayMetrics = LocalContext.current.resources.displayMetrics
    // The target is the longer screen side in pixels, so the image is decoded only as large as the
    // screen needs. On a 1080x2400 screen, for example, a 4000x3000 photo gets sample size 2 and
    // decodes at 2000x1500.
    val maxSide = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
    // Keyed on imagePath. Unlike loadThumbnail, this also catches OutOfMemoryError, since a
    // full-screen decode is far larger; either failure leaves the bitmap null.
    val bitmap by produceState<Bitmap?>(initialValue = null, imagePath) {
        value = withContext(Dispatchers.IO) {
            try {
                decodeSampledFile(imagePath, targetSize = maxSide)
            } catch (e: Exception) {
                null
            } catch (e: OutOfMemoryError) {
                null
            }
        }
    }
    // usePlatformDefaultWidth = false lets the black box fill the whole screen instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // The fallback text appears both while the decode is still running and after a failed
            // decode, because both leave the bitmap null.
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } ?: Text("IMAGE UNAVAILABLE", color = lyraTextSecondary, fontSize = 12.sp)
            // Drawn after the image in the same Box, so the title bar sits over the top of the
            // picture; weight(1f) on the title keeps the close button on screen when the name is
            // long.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(title, color = lyraPrimaryGold, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = lyraTextPrimary)
                }
            }
        }
    }
}
