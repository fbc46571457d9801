/*
 * Sorts permits and credentials into a fixed set of groups and maps each group to a readable
 * label.
 */
package com.example.lyra.data.models

enum class PermitCategory {
    SECURITY_COMMISSION,
    FIREARM_PERMIT,
    DRIVER_VEHICLE,
    PROFESSIONAL_CERT,
    IDENTIFICATION,
    FACILITY_ACCESS,
    SUBSCRIPTION_MEMBERSHIP,
    OTHER;

    /**
     * The when covers all eight constants with no else branch, so adding a constant without a
     * label here stops compilation.
     */
    fun displayName(): String = when (this) {
        SECURITY_COMMISSION     -> "Security & Police Commission"
        FIREARM_PERMIT          -> "Firearms & 2A Permit"
        DRIVER_VEHICLE          -> "Driver & Vehicle Licensing"
        PROFESSIONAL_CERT       -> "Professional Certification"
        IDENTIFICATION          -> "Identity & Credential"
        FACILITY_ACCESS         -> "Facility & Access Clearance"
        SUBSCRIPTION_MEMBERSHIP -> "Subscription / Membership"
        OTHER                   -> "General / Other"
    }
}
