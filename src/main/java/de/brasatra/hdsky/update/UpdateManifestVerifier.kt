/*
 * Checks a signed update envelope and turns it into an UpdateManifest. verify decodes the
 * envelope's Base64 payload and signature and checks the signature over the raw payload bytes with
 * the configured EC public key. Only after that does it parse the payload JSON through
 * parsePayload, which enforces the schema, package, version and artifact rules. validateArtifact
 * pins each download URL to the configured host, port and path prefix. Rejection is by exception:
 * require throws IllegalArgumentException, and missing or mistyped fields throw from the JSON
 * getters.
 */
package de.brasatra.hdsky.update

import java.net.URI
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

class UpdateManifestVerifier(
    publicKeyBase64: String = UpdateTrust.MANIFEST_PUBLIC_KEY_BASE64,
    private val allowedHost: String = UpdateTrust.DOWNLOAD_HOST,
    private val allowedPort: Int = UpdateTrust.DOWNLOAD_PORT,
    private val allowedPathPrefix: String = UpdateTrust.DOWNLOAD_PATH_PREFIX,
) {
    /**
     * The key is parsed once, at construction, so a malformed key string fails when the verifier
     * is created rather than on the first verify call.
     */
    private val publicKey = KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)),
    )

    fun verify(envelopeJson: String): UpdateManifest {
        // The size is measured in UTF-8 bytes, not characters, and is checked before any parsing;
        // the limit is 128 * 1024 = 131072 bytes.
        require(envelopeJson.toByteArray(Charsets.UTF_8).size <= MAX_MANIFEST_BYTES) { "更新清单过大" }
        val envelope = JSONObject(envelopeJson)
        val payloadBytes = decode(envelope.getString("payload"), "更新清单内容编码无效")
        val signature = decode(envelope.getString("signature"), "更新清单签名编码无效")
        // The signature covers the exact decoded payload bytes, which is why the payload is parsed
        // only after this check and from those same bytes.
        val verified = Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(payloadBytes)
            verify(signature)
        }
        require(verified) { "更新清单签名验证失败" }

        val manifest = parsePayload(JSONObject(String(payloadBytes, Charsets.UTF_8)))
        return manifest
    }

    /**
     * Does no signature check itself, so any caller other than verify must pass JSON that is
     * already trusted.
     */
    internal fun parsePayload(root: JSONObject): UpdateManifest {
        require(root.getInt("schemaVersion") == 1) { "不支持的更新清单版本" }
        require(root.getString("packageName") == UpdateTrust.PACKAGE_NAME) { "更新包名不匹配" }
        val versionCode = root.getLong("versionCode")
        val versionName = root.getString("versionName").trim()
        val minSdk = root.getInt("minSdk")
        // A missing field defaults to 0, which always passes the range check below; for example,
        // versionCode 120 with minimumSupportedVersionCode 130 is rejected.
        val minimumSupportedVersionCode = root.optLong("minimumSupportedVersionCode", 0)
        require(versionCode > 0 && versionName.isNotBlank()) { "更新版本信息无效" }
        require(minSdk in 21..100) { "更新系统要求无效" }
        require(minimumSupportedVersionCode in 0..versionCode) { "最低支持版本无效" }

        val notesJson = root.optJSONArray("releaseNotes")
        val notes = buildList {
            // At most the first 20 entries are read, and entries that are blank after trimming are
            // dropped, so fewer than 20 notes can result; a missing array gives an empty list.
            for (index in 0 until (notesJson?.length() ?: 0).coerceAtMost(20)) {
                notesJson?.optString(index)?.trim()?.takeIf(String::isNotEmpty)?.let(::add)
            }
        }

        val artifactsJson = root.getJSONArray("artifacts")
        // Each of the 1 to 8 entries goes through validateArtifact before it is added, so a single
        // bad entry rejects the whole manifest.
        require(artifactsJson.length() in 1..8) { "更新文件列表无效" }
        val artifacts = buildList {
            for (index in 0 until artifactsJson.length()) {
                val artifact = artifactsJson.getJSONObject(index)
                // sha256 is uppercased with Locale.ROOT before validation, so lowercase hex
                // digests are accepted and stored in uppercase.
                UpdateArtifact(
                    abi = artifact.getString("abi"),
                    url = artifact.getString("url"),
                    size = artifact.getLong("size"),
                    sha256 = artifact.getString("sha256").uppercase(Locale.ROOT),
                ).also(::validateArtifact).let(::add)
            }
        }
        // ABIs must be unique; for example, two arm64-v8a entries are rejected even if their URLs
        // differ.
        require(artifacts.map { it.abi }.distinct().size == artifacts.size) { "更新文件架构重复" }

        // packageName comes from the constant already checked to be equal, and publishedAt becomes
        // an empty string when absent.
        return UpdateManifest(
            packageName = UpdateTrust.PACKAGE_NAME,
            versionCode = versionCode,
            versionName = versionName,
            minSdk = minSdk,
            minimumSupportedVersionCode = minimumSupportedVersionCode,
            publishedAt = root.optString("publishedAt"),
            releaseNotes = notes,
            artifacts = artifacts,
        )
    }

    private fun validateArtifact(artifact: UpdateArtifact) {
        require(artifact.abi in SUPPORTED_ABIS) { "更新文件架构无效" }
        require(artifact.size in 1..MAX_APK_BYTES) { "更新文件大小无效" }
        // 64 hex characters are 32 bytes, the length of a SHA-256 digest.
        require(artifact.sha256.matches(Regex("[0-9A-F]{64}"))) { "更新文件摘要无效" }
        val uri = URI(artifact.url)
        // A URI without a host has a null host, so it fails this exact comparison.
        require(uri.scheme == "https" && uri.host == allowedHost) { "更新下载地址不受信任" }
        // Port -1 means the URI names no port; otherwise only 443 or allowedPort is accepted, and
        // the prefix is compared against the decoded path.
        require(uri.port in setOf(-1, 443, allowedPort) && uri.userInfo == null && uri.path.startsWith(allowedPathPrefix)) {
            "更新下载路径不受信任"
        }
        // With no query or fragment, the download is fully determined by the host, port and path.
        require(uri.rawQuery == null && uri.rawFragment == null) { "更新下载地址格式无效" }
    }

    /**
     * Any IllegalArgumentException from Base64 decoding is replaced by the caller's message.
     */
    private fun decode(value: String, message: String): ByteArray =
        try {
            Base64.getDecoder().decode(value) ?: throw IllegalArgumentException(message)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException(message)
        }

    companion object {
        private const val MAX_MANIFEST_BYTES = 128 * 1024
        /**
         * 1 GiB, which is 1073741824 bytes.
         */
        private const val MAX_APK_BYTES = 1024L * 1024L * 1024L
        private val SUPPORTED_ABIS = setOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64")
    }
}
