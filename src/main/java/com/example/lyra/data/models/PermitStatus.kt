/*
 * Lists the states that PermitLicenseItem.status can return for a permit.
 */
package com.example.lyra.data.models

enum class PermitStatus { ACTIVE, EXPIRING_SOON, EXPIRED, RENEWED }
