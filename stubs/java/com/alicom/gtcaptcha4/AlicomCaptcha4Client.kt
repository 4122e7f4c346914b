// Stand-in for the captcha SDK's com.alicom.gtcaptcha4.AlicomCaptcha4Client (the SDK is not served by
// any registry, and its challenge runs on the vendor's servers). verifyWithCaptcha() passes at once: it
// answers the success listener, on the main thread, with a payload whose captcha_output is the SHA-256
// of "captchaId:lot_number:gen_time", which the backend stand-in checks.
package com.alicom.gtcaptcha4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.UUID

/**
 * verifyWithCaptcha reads the id from init at call time; without one, failure listeners get a
 * not-initialised payload. cancel drops the posted task and reports to failure listeners; destroy
 * drops it silently and clears both listener lists. getClient ignores its activity and builds a
 * new client each call.
 */
class AlicomCaptcha4Client private constructor() {

    interface OnSuccessListener {
        fun onSuccess(status: Boolean, response: String?)
    }

    interface OnFailureListener {
        fun onFailure(error: String?)
    }

    private val successListeners = mutableListOf<OnSuccessListener>()
    private val failureListeners = mutableListOf<OnFailureListener>()
    private var captchaId: String? = null
    private var pending: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setLogEnable(enable: Boolean) {}

    fun addOnSuccessListener(listener: OnSuccessListener): AlicomCaptcha4Client = apply { successListeners += listener }

    fun addOnFailureListener(listener: OnFailureListener): AlicomCaptcha4Client = apply { failureListeners += listener }

    fun init(captchaId: String, config: AlicomCaptcha4Config) {
        this.captchaId = captchaId
    }

    fun verifyWithCaptcha() {
        val id = captchaId
        val task = Runnable {
            pending = null
            if (id == null) {
                failureListeners.forEach { it.onFailure("{\"code\":\"-1\",\"msg\":\"not initialised\"}") }
                return@Runnable
            }
            val lot = UUID.randomUUID().toString().replace("-", "")
            val genTime = (System.currentTimeMillis() / 1000).toString()
            val output = sha256("$id:$lot:$genTime")
            val response = "{\"lot_number\":\"$lot\",\"captcha_output\":\"$output\"," +
                "\"pass_token\":\"${sha256(output)}\",\"gen_time\":\"$genTime\"}"
            successListeners.forEach { it.onSuccess(true, response) }
        }
        pending = task
        handler.post(task)
    }

    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        failureListeners.forEach { it.onFailure("{\"code\":\"-14460\",\"msg\":\"cancelled\"}") }
    }

    fun destroy() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        successListeners.clear()
        failureListeners.clear()
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        @JvmStatic
        fun getClient(activity: Activity): AlicomCaptcha4Client = AlicomCaptcha4Client()
    }
}
