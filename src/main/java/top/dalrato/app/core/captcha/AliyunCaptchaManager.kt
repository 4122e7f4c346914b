/*
 * Runs a GT4 captcha challenge on an Activity and turns the SDK's callbacks into a suspend return
 * value. Under a mutex, obtain builds a fresh client, stores it in the shared client field and
 * registers listeners that resume the coroutine. It then starts verification. A success JSON is
 * parsed into a complete CaptchaPayload, and a failure JSON is mapped to a user message by its
 * code. destroy releases whichever client was stored last.
 */
package top.dalrato.app.core.captcha

import android.app.Activity
import com.alicom.gtcaptcha4.AlicomCaptcha4Client
import com.alicom.gtcaptcha4.AlicomCaptcha4Config
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import top.dalrato.app.data.model.CaptchaPayload

/**
 * [CaptchaManager] backed by the GT4 captcha SDK. The client is created from an [Activity].
 * Calls to [obtain] are serialized by a mutex.
 */
class AliyunCaptchaManager(
    private val activity: Activity,
    private val json: Json,
) : CaptchaManager {

    /**
     * Held across the whole suspension, so a second obtain waits until the first challenge
     * resumes, fails or is cancelled.
     */
    private val mutex = Mutex()

    @Volatile
    private var client: AlicomCaptcha4Client? = null

    @Throws(CaptchaException::class)
    override suspend fun obtain(captchaId: String): CaptchaPayload {
        // Checked before taking the lock, so a blank id fails at once without creating a client.
        if (captchaId.isBlank()) {
            throw CaptchaException("验证码配置缺失，请稍后重试")
        }
        mutex.withLock {
            return suspendCancellableCoroutine { continuation ->
                val config = AlicomCaptcha4Config.Builder()
                    .setLanguage("zh")
                    .setTimeOut(TIMEOUT_MILLIS)
                    .setCanceledOnTouchOutside(false)
                    .setDebug(false)
                    .build()

                val captchaClient = createClient()
                // Only the latest client is kept; destroy acts on this reference alone.
                client = captchaClient
                captchaClient.setLogEnable(false)

                captchaClient
                    .addOnSuccessListener(object : AlicomCaptcha4Client.OnSuccessListener {
                        override fun onSuccess(status: Boolean, response: String?) {
                            // The isActive check drops callbacks that arrive after cancellation or
                            // an earlier resume, since resuming a continuation twice throws
                            // IllegalStateException.
                            if (!status || !continuation.isActive) return
                            val payload = parsePayload(response!!)
                            if (payload != null) {
                                continuation.resume(payload)
                            } else {
                                continuation.resumeWithException(
                                    CaptchaException("人机验证参数无效，请重试"),
                                )
                            }
                        }
                    })
                    .addOnFailureListener(object : AlicomCaptcha4Client.OnFailureListener {
                        override fun onFailure(error: String?) {
                            if (!continuation.isActive) return
                            continuation.resumeWithException(
                                CaptchaException(describeError(error!!)),
                            )
                        }
                    })

                captchaClient.init(captchaId, config)
                captchaClient.verifyWithCaptcha()

                // Failures from the SDK's cancel are swallowed so that cancellation itself cannot
                // throw.
                continuation.invokeOnCancellation {
                    runCatching { captchaClient.cancel() }
                }
            }
        }
    }

    private fun createClient(): AlicomCaptcha4Client =
        AlicomCaptcha4Client.getClient(activity)

    private fun parsePayload(response: String): CaptchaPayload? {
        val obj = runCatching { json.parseToJsonElement(response) as? JsonObject }.getOrNull()
            ?: return null
        val payload = CaptchaPayload(
            lotNumber = obj.payloadField("lot_number"),
            captchaOutput = obj.payloadField("captcha_output"),
            passToken = obj.payloadField("pass_token"),
            genTime = obj.payloadField("gen_time"),
        )
        // Any field left null or otherwise failing isComplete yields null, which onSuccess reports
        // as invalid parameters.
        return payload.takeIf { it.isComplete }
    }

    private fun JsonObject.payloadField(name: String): String? =
        runCatching {
            // A missing key, a non-primitive value (jsonPrimitive throws, caught by runCatching),
            // a blank string or JSON null all give null; for example {"pass_token":null} has
            // content "null".
            this[name]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() && it != "null" }
        }.getOrNull()

    private fun describeError(error: String): String {
        val code = runCatching {
            val obj = json.parseToJsonElement(error) as? JsonObject
            obj?.get("code")?.jsonPrimitive?.content
        }.getOrNull()

        // Unparseable JSON or a missing code leaves code null and falls to the generic message;
        // {"code":"-14460"} gives the cancelled message.
        return when (code) {
            CODE_USER_CANCELLED -> "已取消人机验证"
            else -> "人机验证未通过，请重试"
        }
    }

    /** Releases the current SDK client, if any. */
    fun destroy() {
        val current = client ?: return
        // Cleared before calling destroy, and SDK errors from destroy are swallowed, so a second
        // call returns early.
        client = null
        runCatching { current.destroy() }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
        // Error code reported by the SDK when the user cancels verification.
        const val CODE_USER_CANCELLED = "-14460"
    }
}
