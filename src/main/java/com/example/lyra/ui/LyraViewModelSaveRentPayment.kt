/*
 * Records or updates a rent payment, then refreshes perigee data and briefing and syncs silently.
 */
package com.example.lyra.ui

import com.example.lyra.data.models.RentPayment

fun LyraViewModel.saveRentPayment(payment: RentPayment) {
    // Id 0 records a new payment.
    if (payment.id == 0L) dbHelper.recordRentPayment(payment)
    else dbHelper.updateRentPayment(payment)
    refreshPerigeeAndBriefing("Rent payment saved for ${payment.paymentDate}")
    syncWithSbx(silent = true)
}
