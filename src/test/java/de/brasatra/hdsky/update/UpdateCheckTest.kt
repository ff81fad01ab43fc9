/*
 * Checks the update flow from the view model down to its two verifiers. The view-model tests run
 * real checks against the local update server, whose manifest the app's verifier refuses, and step
 * the main looper until the phase leaves CHECKING; the daily limit is steered through the
 * last_success_at timestamp in shared preferences. The signed-payload test makes its own EC key,
 * wraps hand-built payloads in base64 envelopes and expects each broken rule to surface as its own
 * exception message. The APK test feeds ApkVerifier a tiny non-APK file with artifacts that are
 * wrong in one respect at a time.
 */
package de.brasatra.hdsky.update

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.update.UpdateServerStub

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = UpdateServerStub(File("stubs/update")).start()

    init {
        System.setProperty("hdsky.endpoint.update-manifest", server.manifestUrl)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("hdsky.endpoint.update-manifest")
    }

    /**
     * Polls for at most ten seconds, idling the main looper each round so state updates posted
     * from the check land; it returns early once the phase leaves CHECKING.
     */
    private fun UpdateViewModel.settle() {
        val deadline = System.currentTimeMillis() + 10_000
        while (state.value.phase == UpdatePhase.CHECKING && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun manualCheckAgainstTheStandInIsRefusedByTheSignatureCheck() {
        val model = UpdateViewModel(app)
        // The dialog opens straight away, before the check itself has finished.
        model.checkManually()
        assertTrue(model.state.value.dialogVisible)
        model.settle()
        val state = model.state.value
        assertEquals(UpdatePhase.ERROR, state.phase)
        assertEquals("更新清单签名验证失败", state.message)
        assertTrue(state.dialogVisible)
        // A refused manifest is never kept in the state.
        assertNull(state.manifest)
    }

    @Test
    fun automaticCheckRunsAtMostOncePerDay() {
        val prefs = app.getSharedPreferences("hdsky_update_check", Context.MODE_PRIVATE)
        // One hour since the last success is under a day, so the automatic check does not start
        // and the phase stays IDLE.
        prefs.edit().putLong("last_success_at", System.currentTimeMillis() - 60 * 60_000L).commit()
        val model = UpdateViewModel(app)
        model.checkAutomatically()
        assertEquals(UpdatePhase.IDLE, model.state.value.phase)

        // Twenty-five hours ago is past a day, so the check starts, but with no dialog.
        prefs.edit().putLong("last_success_at", System.currentTimeMillis() - 25 * 60 * 60_000L).commit()
        model.checkAutomatically()
        assertEquals(UpdatePhase.CHECKING, model.state.value.phase)
        assertFalse(model.state.value.dialogVisible)
        model.settle()
        // A refused automatic check goes quietly back to idle.
        assertEquals(UpdatePhase.IDLE, model.state.value.phase)
        assertFalse(model.state.value.dialogVisible)
    }

    @Test
    fun signedPayloadRulesAndArtifactChoice() {
        // A fresh P-256 key pair, so this verifier accepts only envelopes signed here.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val verifier = UpdateManifestVerifier(Base64.getEncoder().encodeToString(keys.public.encoded))
        // The payload is encoded from its own text, but the signature covers `signed`; passing a
        // different text gives a payload whose signature does not match.
        fun envelope(payload: JSONObject, signed: String = payload.toString()): String {
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(keys.private); update(signed.toByteArray()); sign()
            }
            return JSONObject()
                .put("payload", Base64.getEncoder().encodeToString(payload.toString().toByteArray()))
                .put("signature", Base64.getEncoder().encodeToString(signature))
                .toString()
        }
        // Yields the message of the exception that verify throws, or null when the payload is
        // accepted.
        fun refusal(payload: JSONObject, signed: String = payload.toString()) =
            runCatching { verifier.verify(envelope(payload, signed)) }.exceptionOrNull()?.message

        val manifest = verifier.verify(envelope(payload()))
        assertEquals(29L, manifest.versionCode)
        // artifactFor takes the first ABI in the given list that the manifest offers: x86_64 here,
        // arm64-v8a next because the manifest has no armeabi-v7a, and nothing for a list the
        // manifest does not cover.
        assertEquals("x86_64", manifest.artifactFor(listOf("x86_64", "x86"))?.abi)
        assertEquals("arm64-v8a", manifest.artifactFor(listOf("armeabi-v7a", "arm64-v8a"))?.abi)
        assertNull(manifest.artifactFor(listOf("armeabi-v7a", "x86")))
        // With no minimum supported version, an install at 28 need not update; a minimum of 29
        // makes the update required for 28.
        assertFalse(manifest.isRequired(28L))
        assertTrue(verifier.verify(envelope(payload().put("minimumSupportedVersionCode", 29))).isRequired(28L))

        // The signature covers versionCode 30 while the payload says 29, so the signature check
        // fails.
        assertEquals("更新清单签名验证失败", refusal(payload(), signed = payload().put("versionCode", 30).toString()))
        assertEquals("更新包名不匹配", refusal(payload().put("packageName", "de.brasatra.hdsky.tv")))
        // A minimum supported version of 30 lies above the payload's own versionCode 29.
        assertEquals("最低支持版本无效", refusal(payload().put("minimumSupportedVersionCode", 30)))
        assertEquals("更新系统要求无效", refusal(payload().put("minSdk", 20)))
        val artifacts = payload().getJSONArray("artifacts")
        // put appends to the same array and stores it back, so x86_64 is listed twice.
        assertEquals("更新文件架构重复", refusal(payload().put("artifacts", artifacts.put(artifacts.getJSONObject(0)))))
        assertEquals("更新下载地址不受信任", refusal(payload(url = "https://elsewhere.example/releases/android/tv/stable/a.apk")))
        assertEquals("更新下载路径不受信任", refusal(payload(url = "https://updates.example/other/a.apk")))
        assertEquals("更新下载地址格式无效", refusal(payload(url = "https://updates.example/releases/android/tv/stable/a.apk?x=1")))
    }

    @Test
    fun apkVerifierRefusesWrongSizeHashAbiAndNonApk() {
        // Plain text, so every check that reads the file as an APK must fail.
        val bytes = "not an apk".toByteArray()
        val file = File(app.filesDir, "updates/test.apk").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        // Upper-case hex SHA-256 of those bytes, so size and hash both match unless a case changes
        // one on purpose.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
        val abi = Build.SUPPORTED_ABIS.first()
        val manifest = UpdateManifest(UpdateTrust.PACKAGE_NAME, 29, "0.1.27", 26, 0, "", emptyList(), emptyList())
        fun refusal(artifact: UpdateArtifact) =
            runCatching { ApkVerifier(app).verify(file, manifest, artifact) }.exceptionOrNull()?.message

        // Size is off by one while hash and ABI are right.
        assertEquals("更新文件大小与清单不符", refusal(UpdateArtifact(abi, "", bytes.size + 1L, sha)))
        assertEquals("更新文件 SHA-256 校验失败", refusal(UpdateArtifact(abi, "", bytes.size.toLong(), "0".repeat(64))))
        // An ABI this host does not support, so only the architecture check can object.
        val otherAbi = listOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64").first { it !in Build.SUPPORTED_ABIS }
        assertEquals("更新包架构与设备不兼容", refusal(UpdateArtifact(otherAbi, "", bytes.size.toLong(), sha)))
        // Size, hash and ABI all match, so the refusal comes from reading the bytes as a package.
        assertEquals("无法读取更新包内容", refusal(UpdateArtifact(abi, "", bytes.size.toLong(), sha)))
    }

    /**
     * Builds a new object on each call, so a test that changes one payload leaves the rest
     * untouched; url overrides only the x86_64 artifact's address.
     */
    private fun payload(url: String = "https://updates.example/releases/android/tv/stable/HDSKY-0.1.27-x86_64.apk") = JSONObject()
        .put("schemaVersion", 1)
        .put("packageName", UpdateTrust.PACKAGE_NAME)
        .put("versionCode", 29)
        .put("versionName", "0.1.27")
        .put("minSdk", 26)
        .put("releaseNotes", JSONArray().put("fixes"))
        .put(
            "artifacts",
            JSONArray()
                .put(JSONObject().put("abi", "x86_64").put("url", url).put("size", 1234).put("sha256", "ab".repeat(32)))
                .put(
                    JSONObject().put("abi", "arm64-v8a")
                        .put("url", "https://updates.example:8443/releases/android/tv/stable/HDSKY-0.1.27-arm64-v8a.apk")
                        .put("size", 2345).put("sha256", "CD".repeat(32)),
                ),
        )
}
