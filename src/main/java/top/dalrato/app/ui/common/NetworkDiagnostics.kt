/*
 * Runs three checks and joins their results into newline-separated lines: the active network's
 * transport and validation state, a DNS lookup of BASE_URL's host, and a request to BASE_URL. The
 * lookup and the connection each catch their own exceptions and turn them into a line that names
 * the exception class. The connection check runs only after the lookup succeeds.
 */
package top.dalrato.app.ui.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.dalrato.app.core.net.BASE_URL

/**
 * 网络诊断（ErrorRetry 的"诊断网络"按钮）：依次检查本机网络、服务器域名解析、HTTPS 连通，
 * 每项一行，给用户看的中文结果。
 */
object NetworkDiagnostics {

    /**
     * Used for both the connect timeout and the read timeout of the server check.
     */
    private const val TIMEOUT_MS = 8_000

    /**
     * Runs on Dispatchers.IO because both the DNS lookup and the connection block the thread.
     */
    suspend fun diagnose(context: Context): String = withContext(Dispatchers.IO) {
        val lines = mutableListOf<String>()
        lines += "本机网络：" + networkState(context)
        val host = URL(BASE_URL).host
        // A failed lookup makes the HTTPS check pointless, so it is skipped then.
        val dnsOk = try {
            val start = System.currentTimeMillis()
            val addresses = InetAddress.getAllByName(host)
            lines += "域名解析：正常（${addresses.size} 个地址，${System.currentTimeMillis() - start} ms）"
            true
        } catch (e: Exception) {
            lines += "域名解析：失败（${e.javaClass.simpleName}）"
            false
        }
        if (dnsOk) lines += "服务器连接：" + httpsCheck()
        lines.joinToString("\n")
    }

    private fun networkState(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "无法获取"
        // activeNetwork is null when there is no default network, and getNetworkCapabilities then
        // returns null, which is reported as not connected.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "未连接"
        // Transports are checked in order, so a network that reports both Wi-Fi and VPN shows as
        // Wi-Fi.
        val kind = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动数据"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "有线网络"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "其他"
        }
        // VALIDATED is set only after the system's connectivity probe passes, so a captive portal
        // or a blocked link lacks it.
        val usable = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return if (usable) "$kind，可上网" else "$kind，未通过联网验证"
    }

    private fun httpsCheck(): String = try {
        val start = System.currentTimeMillis()
        // openConnection does not connect yet; reading responseCode below opens the connection and
        // sends the request.
        val conn = URL(BASE_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            // Any HTTP status means the server was reached over TLS.
            val code = conn.responseCode
            "正常（HTTP $code，${System.currentTimeMillis() - start} ms）"
        } finally {
            // Runs whether or not reading the status threw, and releases the connection.
            conn.disconnect()
        }
    } catch (e: Exception) {
        "失败（${e.javaClass.simpleName}）"
    }
}
