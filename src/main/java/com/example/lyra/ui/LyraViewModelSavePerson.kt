package com.example.lyra.ui

import com.example.lyra.data.models.Person
import com.example.lyra.data.models.SignificantDate

/**
 * Id 0 inserts the person with the date; otherwise both are updated together.
 */
fun LyraViewModel.savePerson(person: Person, date: SignificantDate) {
    if (person.id == 0L) dbHelper.insertPersonWithDate(person, date)
    else dbHelper.updatePersonWithDate(person, date)
    refreshPerigeeAndBriefing("Saved ${person.displayName}")
    syncWithSbx(silent = true)
}
