/*
 * Writes one polling round's briefing, sidereal snapshot and wire list into the UI state together.
 */
package com.example.lyra.ui

import com.example.lyra.briefing.CompiledBriefing
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.sidereal.SiderealSnapshot

fun LyraViewModel.applyPollingResult(
    updatedBrief: CompiledBriefing,
    updatedSidereal: SiderealSnapshot,
    updatedWire: List<OsintDispatch>
) {
    // A single copy-and-assign keeps every other state field as it was.
    _uiState.value = _uiState.value.copy(
        currentBriefing = updatedBrief,
        siderealSnapshot = updatedSidereal,
        tacticalWire = updatedWire
    )
}
