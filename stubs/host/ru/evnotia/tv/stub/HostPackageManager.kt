// The host's part of reading an update archive. Robolectric's package manager parses an APK's package
// and version with the framework's own code, but can't read its signers: v1 needs native jar code and
// v2/v3 Android's own DirectByteBuffer. This shadow adds the v1 signers, verified by the JDK's JarFile.
package ru.evnotia.tv.stub

import android.content.pm.PackageInfo
import android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadow.api.Shadow

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class HostPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(path, flags and GET_SIGNING_CERTIFICATES.inv())
        if (info == null || flags and GET_SIGNING_CERTIFICATES == 0) return info
        // Only v1 JAR signatures are read, so an archive signed solely with a v2 or v3 block,
        // which Android accepts, gives null here.
        val signers = JarFile(path, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readAllBytes() }
                entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates[0].encoded) }.toSet()
            }.distinct().singleOrNull()
        }
        if (signers.isNullOrEmpty()) return null
        info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.toTypedArray()) }
        return info
    }
}
