package com.example.lyra.core.vega.update

/**
 * The outcome of one update check against the SBX hub. errorMessage is set when the hub could not
 * be asked; the version fields then both hold the installed version.
 */
data class AppUpdateInfo(
    val appName: String,
    val isUpdateAvailable: Boolean,
    val currentVersion: String,
    val latestVersion: String,
    val isPreview: Boolean,
    val fileUrl: String,
    val fileName: String,
    val buildId: String,
    val isDebug: Boolean,
    val errorMessage: String?
)
