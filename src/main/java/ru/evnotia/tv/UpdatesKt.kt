@file:JvmName("UpdatesKt")

package ru.evnotia.tv

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * 150 MiB, i.e. 157,286,400 bytes.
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
    // The temp file is created beside the target so renameTo stays within one directory.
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
                if (total > MaxApkBytes) throw IOException("Update is too large")
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // The digest and archive checks run before the rename, so the target name only receives a
        // verified file.
        if (actual != release.sha256 || !accepts(staged)) throw IOException("Update verification failed")
        checkActive()
        if (!staged.renameTo(apk)) throw IOException("Could not save update")
    } finally {
        // After a successful rename this deletes nothing; on any failure it removes the partial
        // download.
        staged.delete()
    }
}
