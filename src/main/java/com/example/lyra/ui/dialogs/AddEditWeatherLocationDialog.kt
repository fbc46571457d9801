/*
 * Creates or edits one TrackedWeatherLocation in a modal form. Every field is seeded once from
 * initialLocation and then lives in local state; the name, coordinate, resolving and error holders
 * are kept as MutableState objects so that resolveWeatherCoords can write to them from its
 * coroutine. Typing a name keeps the identifier tag in step with it until the tag is edited by
 * hand. SAVE validates the fields and hands a new object to onSave, and DELETE hands the id to
 * onDelete; neither closes the dialog, which is left to the caller. Coordinates of exactly (0.0,
 * 0.0) count as unset: blank fields save as 0.0, and a stored 0,0 loads as blank fields.
 */
package com.example.lyra.ui.dialogs

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.sidereal.GeocodingService
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * A null initialLocation selects create mode: the NEW title, a saved id of 0 and no DELETE button.
 * DELETE also needs a non-null onDelete.
 */
@Composable
fun AddEditWeatherLocationDialog(
    initialLocation: TrackedWeatherLocation? = null,
    onDismiss: () -> Unit,
    onSave: (TrackedWeatherLocation) -> Unit,
    onDelete: ((Long) -> Unit)? = null
) {
    val context = LocalContext.current
    // Tied to this composition, so a running lookup is cancelled along with the scope when the
    // dialog leaves the screen.
    val coroutineScope = rememberCoroutineScope()

    // Kept as the state object and also delegated: the composable reads and writes name, while
    // nameState itself is passed to resolveWeatherCoords.
    val nameState = remember { mutableStateOf(initialLocation?.name ?: "") }
    var name by nameState
    var identifier by remember { mutableStateOf(initialLocation?.identifier ?: "") }
    // If either coordinate is non-zero both fields are filled, so a stored (0.0, 12.5) shows "0.0"
    // and "12.5"; only (0.0, 0.0) opens with both fields blank.
    val latState = remember { mutableStateOf(if (initialLocation != null && (initialLocation.latitude != 0.0 || initialLocation.longitude != 0.0)) initialLocation.latitude.toString() else "") }
    var latStr by latState
    val lonState = remember { mutableStateOf(if (initialLocation != null && (initialLocation.latitude != 0.0 || initialLocation.longitude != 0.0)) initialLocation.longitude.toString() else "") }
    var lonStr by lonState
    var notes by remember { mutableStateOf(initialLocation?.notes ?: "") }
    // New locations start active.
    var isActive by remember { mutableStateOf(initialLocation?.isActive ?: true) }
    val isResolvingState = remember { mutableStateOf(false) }
    // Read-only here; only resolveWeatherCoords changes it, through isResolvingState.
    val isResolvingCoords by isResolvingState
    val errorState = remember { mutableStateOf<String?>(null) }
    // Set by the validation checks and by a failed lookup. It is cleared only when a lookup
    // starts, so a message stays visible while the user edits the fields.
    var errorMessage by errorState

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // Scrolls so the whole form stays reachable on short screens or with the keyboard
            // open.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Title
                Text(
                    text = if (initialLocation == null) "NEW WEATHER LOCATION" else "EDIT WEATHER LOCATION",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                // Inline Error message if any
                if (errorMessage != null) {
                    Text(
                        text = errorMessage!!,
                        color = lyraAlertRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Field: Name
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        val previousTag = name.split(",").firstOrNull()?.trim()?.uppercase()?.take(15) ?: ""
                        name = it
                        // Auto-establish tag if blank or still derived from the name
                        if (identifier.isBlank() || identifier == previousTag) {
                            // The tag takes the text before the first comma, trimmed and
                            // upper-cased, then capped at 15 characters: "Dallas, TX" gives
                            // "DALLAS", and "San Francisco Bay Area" gives "SAN FRANCISCO B".
                            // previousTag applies the same steps to the old name, so the
                            // comparison above matches only a derived tag that hasn't been
                            // touched.
                            val derivedTag = it.split(",").firstOrNull()?.trim()?.uppercase() ?: ""
                            // A name with nothing before its first comma, or an emptied name,
                            // derives a blank tag and leaves the identifier as it was.
                            if (derivedTag.isNotBlank()) {
                                // The auto-derived tag is capped at 15 characters. While the tag
                                // matches the one derived from the previous name it follows name
                                // edits; once edited by hand, later name edits leave it alone.
                                // Clearing the tag lets the next name edit derive it again.
                                identifier = derivedTag.take(15)
                            }
                        }
                    },
                    label = { Text("Calling Sign / Location Name *", color = lyraTextSecondary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)) },
                    placeholder = { Text("e.g. Dallas, TX", color = lyraTextSecondary) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Field: Identifier Tag
                OutlinedTextField(
                    value = identifier,
                    onValueChange = { identifier = it.uppercase() },
                    label = { Text("Identifier Tag (e.g. DAL)", color = lyraTextSecondary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Field: Coordinates (Auto-find button)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "COORDINATES (OPTIONAL)",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTextSecondary,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                    
                    // A blank name sets an error and starts no lookup. The button is disabled
                    // while a lookup is in progress.
                    TextButton(
                        onClick = {
                            if (name.isBlank()) {
                                errorMessage = "Enter location name or address first"
                                return@TextButton
                            }
                            // Trigger Geocoding lookup
                            coroutineScope.launch {
                                // The state holders are passed directly, so a successful lookup
                                // overwrites whatever was typed in the latitude and longitude
                                // fields.
                                resolveWeatherCoords(context, isResolvingState, errorState, nameState, latState, lonState)
                            }
                        },
                        enabled = !isResolvingCoords
                    ) {
                        if (isResolvingCoords) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(12.dp),
                                color = lyraPrimaryGold,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                "LOCATING...",
                                style = MaterialTheme.typography.labelSmall.copy(color = lyraPrimaryGold)
                            )
                        } else {
                            Text(
                                "AUTO-FIND COORDS",
                                style = MaterialTheme.typography.labelSmall.copy(color = lyraPrimaryGold, fontWeight = FontWeight.Bold)
                            )
                        }
                    }
                }

                // Field: Lat / Lon fields side by side
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Free text: the Decimal keyboard only hints at the input type, and parsing
                    // and range checks happen on SAVE.
                    OutlinedTextField(
                        value = latStr,
                        onValueChange = { latStr = it },
                        label = { Text("Latitude", color = lyraTextSecondary, style = MaterialTheme.typography.labelSmall) },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )

                    OutlinedTextField(
                        value = lonStr,
                        onValueChange = { lonStr = it },
                        label = { Text("Longitude", color = lyraTextSecondary, style = MaterialTheme.typography.labelSmall) },
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                }

                // Field: Notes
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text("Ops Notes / Data details (e.g. Primary logistics hub)", color = lyraTextSecondary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)) },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4,
                    minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Field: Active tracking toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Active in Weather Horizon",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = lyraTextPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            text = "Include live radar & forecasts in daily briefings",
                            style = MaterialTheme.typography.bodySmall.copy(color = lyraTextSecondary)
                        )
                    }
                    Switch(
                        checked = isActive,
                        onCheckedChange = { isActive = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.Black,
                            checkedTrackColor = lyraPrimaryGold
                        )
                    )
                }

                // Actions / Buttons
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Delete button if editing
                    if (initialLocation != null && onDelete != null) {
                        // Passes the stored id to onDelete right away, with no confirmation and no
                        // dismissal here.
                        Button(
                            onClick = { onDelete(initialLocation.id) },
                            colors = ButtonDefaults.buttonColors(containerColor = lyraAlertRed)
                        ) {
                            Text("DELETE", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black, letterSpacing = 1.sp))
                        }
                        // The weighted spacer pushes DELETE to the left edge and CANCEL/SAVE to
                        // the right; without DELETE, Arrangement.End does the right-alignment on
                        // its own.
                        Spacer(modifier = Modifier.weight(1f))
                    }

                    // Cancel btn
                    OutlinedButton(
                        onClick = onDismiss,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextSecondary)
                    ) {
                        Text("CANCEL", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // Save btn
                    Button(
                        onClick = {
                            // Validation
                            if (name.isBlank()) {
                                // Checks run in order: name, tag, latitude, longitude. The first
                                // failure sets the message and returns, so only one error shows at
                                // a time and onSave is not called.
                                errorMessage = "Location name cannot be empty"
                                return@Button
                            }
                            if (identifier.isBlank()) {
                                errorMessage = "Identifier tag cannot be empty"
                                return@Button
                            }

                            val parsedLat = latStr.trim().toDoubleOrNull()
                            val parsedLon = lonStr.trim().toDoubleOrNull()
                            
                            // Validate coords if present
                            if (latStr.isNotBlank() && (parsedLat == null || parsedLat < -90.0 || parsedLat > 90.0)) {
                                // A blank latitude is allowed; otherwise the trimmed text must
                                // parse and lie in -90..90 inclusive. " 45.5 " passes, while "91",
                                // "abc" and the comma form "45,5" fail.
                                errorMessage = "Latitude must be a valid number between -90.0 and 90.0"
                                return@Button
                            }
                            if (lonStr.isNotBlank() && (parsedLon == null || parsedLon < -180.0 || parsedLon > 180.0)) {
                                // After these checks blank values become 0.0, and the two fields
                                // are validated separately, so a latitude of "40" with a blank
                                // longitude saves as (40.0, 0.0).
                                errorMessage = "Longitude must be a valid number between -180.0 and 180.0"
                                return@Button
                            }

                            val lat = parsedLat ?: 0.0
                            val lon = parsedLon ?: 0.0

                            val tracked = TrackedWeatherLocation(
                                id = initialLocation?.id ?: 0,
                                name = name.trim(),
                                identifier = identifier.trim().uppercase(),
                                latitude = lat,
                                longitude = lon,
                                notes = notes.trim(),
                                isActive = isActive
                            )
                            onSave(tracked)
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold)
                    ) {
                        // The tag is trimmed and upper-cased again when saved, so spaces typed
                        // around it are not stored; the id is 0 in create mode and the original id
                        // when editing.
                        Text("SAVE", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black, letterSpacing = 1.sp))
                    }
                }
            }
        }
    }
}

/**
 * Runs the geocoding lookup for the current name and writes the outcome into the dialog's state
 * holders. name.value is read once, before the lookup, so later edits don't change the request.
 */
private suspend fun resolveWeatherCoords(
    context: Context,
    isResolvingCoords: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    name: MutableState<String>,
    latStr: MutableState<String>,
    lonStr: MutableState<String>
) {
    // Set first, so the spinner shows and the button stays disabled for the length of the lookup;
    // clearing the error also removes any earlier message.
    isResolvingCoords.value = true
    errorMessage.value = null
    val coords = GeocodingService.resolveCoordinates(context, name.value)
    // Reset once the lookup returns, whether or not it found coordinates.
    isResolvingCoords.value = false
    if (coords != null) {
        latStr.value = String.format(Locale.US, "%.4f", coords.first)
        lonStr.value = String.format(Locale.US, "%.4f", coords.second)
    } else {
        // On failure the coordinate fields keep their previous contents.
        errorMessage.value = "Could not auto-find coords. You can leave them blank and LYRA will monitor via name."
    }
}
