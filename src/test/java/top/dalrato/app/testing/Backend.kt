package top.dalrato.app.testing

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Test side of the backend stand-in (stubs/server/server.py, its own process on app.example:443, which
 * the hosts file in surefire's argLine maps to 127.0.0.1): starts it when nothing answers yet and reads
 * the verification codes it would have mailed or texted.
 */
object Backend {
    private var process: Process? = null
    private val client by lazy { OkHttpClient() }

    @Synchronized
    fun ensureRunning() {
        if (answers()) return
        val log = File("target/stub-server.log")
        val started = ProcessBuilder("python3", "stubs/server/server.py", "443", "target/stub-tls")
            .redirectErrorStream(true).redirectOutput(log).start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (!answers()) {
            check(started.isAlive && System.currentTimeMillis() < deadline) { "backend stand-in did not start:\n${log.readText()}" }
            Thread.sleep(200)
        }
    }

    /** The last code the server sent to [target] (an email address or a phone number). */
    fun lastCode(target: String): String {
        val url = "https://app.example/__test/code?target=" + URLEncoder.encode(target, "UTF-8")
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            check(response.isSuccessful) { "no code for $target: $body" }
            return Regex("\"code\":\\s*\"(\\d+)\"").find(body)!!.groupValues[1]
        }
    }

    private fun answers(): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("app.example", 443), 500) } }.isSuccess
}
