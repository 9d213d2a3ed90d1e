/*
 * Fetches a release manifest from BuildConfig.ORIGIN, downloads a newer APK into the cache
 * directory and hands it to the system installer. downloadNewer runs on the IO dispatcher: it
 * reads the installed package's signers, filters the manifest through eligibleRelease, reuses a
 * cached APK that still checks out, and otherwise streams the download through stageUpdate. Both
 * paths require the file's SHA-256 to equal the manifest value and matches to accept its package
 * name, version code and signer set. A returned file is meant to be passed to install.
 */
package ru.evnotia.tv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class Updates(private val context: Context) {
    /**
     * Redirects are not followed, so a redirecting response is not successful and the download
     * stops with null.
     */
    private val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
    private val packages = context.packageManager
    private val flags = PackageManager.GET_SIGNING_CERTIFICATES
    private val root = File(context.cacheDir, "updates")

    suspend fun downloadNewer(): File? = withContext(Dispatchers.IO) {
        if (!BuildConfig.ORIGIN.startsWith("https://")) return@withContext null
        val currentInfo = packages.getPackageInfo(context.packageName, flags)
        val trusted = currentInfo.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        // With no known signers there is nothing to compare an update against, so no update is
        // offered.
        if (trusted.isEmpty()) return@withContext null
        val release = http.newCall(request("/updates/tv/latest.json")).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            val body = response.body ?: return@withContext null
            val source = body.source()
            // Manifests larger than 16 KiB are rejected
            if (source.request(16385)) return@withContext null
            eligibleRelease(Json.decodeFromString(source.readUtf8()), PackageInfoCompat.getLongVersionCode(currentInfo))
        } ?: return@withContext null

        root.mkdirs()
        val apk = File(root, "evnotia-tv-${release.versionCode}.apk")
        // A file left by an earlier run is reused only if it still passes both the package and
        // digest checks; otherwise it is downloaded again and overwritten.
        if (
            apk.isFile &&
            matches(currentInfo, release, trusted, apk) &&
            hasExpectedDigest(apk, release.sha256)
        ) return@withContext apk

        // Returns early if the coroutine was cancelled before the second network call.
        ensureActive()
        http.newCall(request(release.apkPath)).execute().use { response ->
            val body = response.body
            // contentLength() is -1 when the length is unknown, which passes here; stageUpdate
            // then enforces the size limit while streaming.
            if (!response.isSuccessful || body == null || body.contentLength() > MaxApkBytes) return@withContext null
            stageUpdate(
                body.byteStream(),
                apk,
                release,
                { ensureActive() },
            ) { matches(currentInfo, release, trusted, it) }
        }
        apk
    }

    private fun matches(
        current: PackageInfo,
        release: TvRelease,
        trusted: Set<Signature>,
        apk: File,
    ): Boolean {
        // Returns false when the archive cannot be parsed.
        val update = packages.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
        return update.packageName == current.packageName
            && PackageInfoCompat.getLongVersionCode(update) == release.versionCode
            && update.signingInfo?.apkContentsSigners?.toSet() == trusted
    }

    private fun request(path: String) = Request.Builder().url(BuildConfig.ORIGIN + path).build()

    private fun hasExpectedDigest(apk: File, expected: String): Boolean {
        if (apk.length() > MaxApkBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, matching the format eligibleRelease requires of the manifest's sha256.
        return digest.digest().joinToString("") { "%02x".format(it) } == expected
    }

    fun install(apk: File): Boolean = try {
        // Without permission to install packages, the settings page is opened instead and true is
        // still returned, although nothing was installed.
        val intent = if (!packages.canRequestPackageInstalls()) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            // getUriForFile throws IllegalArgumentException, which is not caught here, if no
            // FileProvider with this authority covers the file.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
}

/**
 * 150 × 1024 × 1024 = 157,286,400 bytes.
 */
internal const val MaxApkBytes = 150L * 1024 * 1024

fun eligibleRelease(release: TvRelease, installed: Long): TvRelease? =
    release.takeIf {
        // The path must be derived from the version, e.g. 42 gives
        // "/updates/tv/evnotia-tv-42.apk".
        it.versionCode > installed &&
            it.apkPath == "/updates/tv/evnotia-tv-${it.versionCode}.apk" &&
            it.sha256.matches(Regex("[a-f0-9]{64}"))
    }

fun stageUpdate(
    input: InputStream,
    apk: File,
    release: TvRelease,
    checkActive: () -> Unit = {},
    accepts: (File) -> Boolean,
) {
    // The temp file is created next to the target, so renameTo stays within one directory.
    val staged = File.createTempFile("update-", ".apk", apk.parentFile)
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        staged.outputStream().use { output ->
            var total = 0L
            val buffer = ByteArray(8192)
            while (true) {
                checkActive()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Counting the bytes read caps the download even when the server sends no length.
                if (total > MaxApkBytes) throw IOException("Update is too large")
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // The digest is checked before accepts, so an unexpected file is rejected before it is
        // parsed as an archive.
        if (actual != release.sha256 || !accepts(staged)) throw IOException("Update verification failed")
        checkActive()
        if (!staged.renameTo(apk)) throw IOException("Could not save update")
    } finally {
        // After a successful rename the temp path no longer exists, so this only removes a partial
        // or rejected file.
        staged.delete()
    }
}
