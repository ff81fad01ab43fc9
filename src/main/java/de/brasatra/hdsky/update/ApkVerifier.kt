/*
 * Runs its checks in a fixed order: file size, a streamed SHA-256, the device's ABI list, the lib/
 * folders inside the zip, and finally PackageManager's reading of the archive for package name,
 * version code and signers. verify returns nothing when every check passes; the first failing
 * check throws and the later ones never run. hex writes uppercase digits, the same form as
 * UpdateArtifact.sha256, so the two strings can be compared directly.
 */
package de.brasatra.hdsky.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile

/**
 * Checks a downloaded APK against the verified manifest before it may be installed: size, SHA-256,
 * package name, version, ABI and the signing certificate (UpdateTrust.APK_CERT_SHA256). Each failed
 * require throws IllegalArgumentException with a user-facing message.
 */
class ApkVerifier(context: Context) {
    private val appContext = context.applicationContext

    fun verify(file: File, manifest: UpdateManifest, artifact: UpdateArtifact) {
        // Checking the size first makes a truncated or oversized download fail before the whole
        // file is hashed.
        require(file.isFile && file.length() == artifact.size) { "更新文件大小与清单不符" }
        require(sha256(file) == artifact.sha256) { "更新文件 SHA-256 校验失败" }
        require(artifact.abi in DeviceAbiCompatibility.updateAbis(appContext)) { "更新包架构与设备不兼容" }
        // An APK with native code must carry it for the artifact's ABI.
        val nativeAbis = runCatching { nativeAbis(file) }.getOrNull() ?: throw IllegalArgumentException("无法读取更新包内容")
        // An APK with no lib/ folders passes; entries such as lib/arm64-v8a/libx.so give the set
        // {arm64-v8a}, which must contain the artifact's ABI.
        require(nativeAbis.isEmpty() || artifact.abi in nativeAbis) { "更新包架构与清单不符" }

        val info = packageInfo(file) ?: throw IllegalArgumentException("无法读取更新包信息")
        require(info.packageName == manifest.packageName) { "更新包名不匹配" }
        val versionCode = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        require(versionCode == manifest.versionCode) { "更新包版本与清单不符" }
        require(signerDigestsMatch(info)) { "更新包签名证书不受信任" }
    }

    private fun packageInfo(file: File): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        return appContext.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
    }

    /** Every certificate that signs the APK's contents must be the trusted one. */
    private fun signerDigestsMatch(info: PackageInfo): Boolean {
        val signers: Array<Signature> = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: return false
        // Set equality means there must be exactly one distinct signer digest, equal to
        // UpdateTrust.APK_CERT_SHA256; an additional signer with another certificate makes the
        // sets differ and fails the check.
        val digests = signers.map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.toSet()
        return digests == setOf(UpdateTrust.APK_CERT_SHA256)
    }

    private fun nativeAbis(file: File): Set<String> = ZipFile(file).use { zip ->
        zip.entries().asSequence()
            .map { it.name }
            .filter { it.startsWith("lib/") && it.count { c -> c == '/' } >= 2 }
            .map { it.substringAfter("lib/").substringBefore('/') }
            .toSet()
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            // The file is read in 64 KiB chunks, so a large APK is never held in memory all at
            // once.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    /**
     * Locale.ROOT keeps the hex digits ASCII whatever the device's locale is.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(Locale.ROOT, it) }
}
