package com.example.lyra.core.vega.update

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the SBX hub's release repository for the newest build of the app.
 *
 * GET {scheme}://{hostPort}/api/update/latest answers
 * `{appName, version, isPreview, fileName, buildId, isDebug}`; the APK itself is served under
 * /api/update/download/{fileName}.
 */
object SbxUpdateManager {
    const val LATEST_RELEASE_PATH = "/api/update/latest"
    const val DOWNLOAD_PATH = "/api/update/download/"

    suspend fun checkForUpdates(hostPort: String, useHttps: Boolean, currentVersion: String): AppUpdateInfo =
        withContext(Dispatchers.IO) {
            val base = "${if (useHttps) "https" else "http"}://$hostPort"
            try {
                val conn = URL(base + LATEST_RELEASE_PATH).openConnection() as HttpURLConnection
                conn.connectTimeout = 3500
                conn.readTimeout = 6000
                conn.setRequestProperty("Accept", "application/json")
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect()
                    return@withContext failed(currentVersion, hostPort, "HTTP $code from SBX Hub ($hostPort)")
                }
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                conn.disconnect()
                val latest = json.optString("version", currentVersion)
                val fileName = json.optString("fileName", "")
                AppUpdateInfo(
                    appName = json.optString("appName", "LYRA"),
                    isUpdateAvailable = compareVersions(latest, currentVersion) > 0,
                    currentVersion = currentVersion,
                    latestVersion = latest,
                    isPreview = json.optBoolean("isPreview", latest.contains('-')),
                    fileUrl = if (fileName.isBlank()) "" else base + DOWNLOAD_PATH + fileName,
                    fileName = fileName,
                    buildId = json.optString("buildId", ""),
                    isDebug = json.optBoolean("isDebug", false),
                    errorMessage = null
                )
            } catch (e: Exception) {
                failed(currentVersion, hostPort, e.message ?: e.toString())
            }
        }

    /**
     * Semantic-version order: MAJOR.MINOR.PATCH compared as numbers (a leading "v" and missing
     * parts count as 0); on a tie a pre-release ("1.6.0-beta") comes before the release.
     */
    fun compareVersions(a: String, b: String): Int {
        val (coreA, preA) = a.trim().removePrefix("v").split('-', limit = 2).let { it[0] to it.getOrNull(1) }
        val (coreB, preB) = b.trim().removePrefix("v").split('-', limit = 2).let { it[0] to it.getOrNull(1) }
        val partsA = coreA.split('.').map { it.toIntOrNull() ?: 0 }
        val partsB = coreB.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(partsA.size, partsB.size)) {
            val cmp = partsA.getOrElse(i) { 0 }.compareTo(partsB.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return when {
            preA == preB -> 0
            preA == null -> 1
            preB == null -> -1
            else -> preA.compareTo(preB)
        }
    }

    private fun failed(currentVersion: String, hostPort: String, message: String) = AppUpdateInfo(
        appName = "LYRA",
        isUpdateAvailable = false,
        currentVersion = currentVersion,
        latestVersion = currentVersion,
        isPreview = false,
        fileUrl = "",
        fileName = "",
        buildId = hostPort,
        isDebug = false,
        errorMessage = message
    )
}
