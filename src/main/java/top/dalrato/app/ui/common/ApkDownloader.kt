/*
 * Downloads an APK from a URL into the app's external "apk" directory with OkHttp, streaming the
 * body into update.apk.part and publishing each step through a StateFlow. start launches one IO
 * coroutine that first joins the previous job, takes a resume offset from the existing part file,
 * sends at most two requests, writes the body, then renames the part file to update.apk. A caught
 * CancellationException deletes the part file and resets to Idle; other exceptions become Failed.
 * Successive jobs share the state flow and the part file path, so each new job waits for the old
 * one before touching either.
 */
package top.dalrato.app.ui.common

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * APK 流式下载（含断点续传）。
 *
 * 一个实例一次只服务一个下载任务。
 *
 * 设计要点：
 *  - OkHttp **流式写盘**，每读入一块（最多 64KB）就把进度派发到 StateFlow；
 *  - **断点续传**：写入 `update.apk.part`，已有部分长度作为起点发 `Range: bytes=N-` 请求；
 *    服务器返非 206 时（不支持 Range）回滚到 0 重下；首次请求返 416 时清理后重试一次；
 *  - **协程取消即中断**：取消后删除 `.part`，状态回到 [State.Idle]；
 *  - 末尾 rename `.part` → `.apk`，完成后以 [State.Done] 交出 `File`。
 */
class ApkDownloader(context: Context) {
    private val appContext = context.applicationContext
    /**
     * With a SupervisorJob, a failing child does not cancel the scope, so later start calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** 触发下载；上一次任务若仍在跑，先 cancel，并等它收尾（删 .part、置 Idle）后才开始。 */
    fun start(url: String) {
        val previous = job
        previous?.cancel()
        // A null directory means external storage is unavailable; the state becomes Failed and no
        // new job is launched.
        val targetDir = appContext.getExternalFilesDir("apk")
                ?: run {
                    _state.value = State.Failed("外部存储不可用")
                    return
                }
        targetDir.mkdirs()
        val partFile = File(targetDir, "update.apk.part")
        val finalFile = File(targetDir, "update.apk")

        job = scope.launch {
            // 旧任务的取消处理会删同一个 .part 并置 Idle：等它结束后再读写，也不被它覆盖状态。
            withContext(NonCancellable) { previous?.join() }
            _state.value = State.Downloading(Progress(0, 0f, 0f))
            try {
                // An existing 3 MB part file gives a resume offset of 3145728, sent as "Range:
                // bytes=3145728-".
                var resumeFrom = if (partFile.exists()) partFile.length() else 0L
                val client = OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                // 最多请求两次：首次返回 416 时删掉 .part 从 0 重新请求，第二次的响应无论如何都采用。
                var resp: Response? = null
                // Once resp is set, the second iteration returns immediately, so a non-416 first
                // reply is never requested again.
                repeat(2) { attempt ->
                    if (resp != null) return@repeat
                    val b = Request.Builder().url(url)
                    if (resumeFrom > 0) b.header("Range", "bytes=$resumeFrom-")
                    val r = client.newCall(b.build()).execute()
                    // A 416 usually means the offset is at or past the file's end; with resumeFrom
                    // reset, the retry carries no Range header.
                    if (r.code == 416 && attempt == 0) {
                        r.close()
                        partFile.delete()
                        resumeFrom = 0L
                    } else {
                        resp = r
                    }
                }
                resp!!.use { r ->
                    if (!r.isSuccessful) throw IllegalStateException("服务器返回 ${r.code}")
                    val body = r.body ?: throw IllegalStateException("响应为空")
                    // 服务器必须真支持 Range（206）才能续传；不支持时回滚到 0 重下。
                    if (r.code != 206) resumeFrom = 0L
                    val totalBytes = body.contentLength() // -1 当 chunked 或未知
                    // A 10 MB resume plus a 40 MB remaining body gives a 50 MB total. An unknown
                    // length gives -1, so percent stays 0 and totalMb comes out just below zero.
                    val total = if (totalBytes > 0) resumeFrom + totalBytes else -1L
                    if (resumeFrom <= 0L) partFile.delete()
                    // Append mode is used only when resuming. Otherwise the old part was just
                    // deleted and writing starts fresh.
                    FileOutputStream(partFile, resumeFrom > 0).use { out ->
                        body.byteStream().use { input ->
                            var written = resumeFrom
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // A blocking read does not react to coroutine cancellation, so the
                                // check runs between chunks and routes into the cancellation
                                // handler.
                                if (!isActive) throw CancellationException("cancelled")
                                val n = input.read(buf)
                                if (n == -1) break
                                out.write(buf, 0, n)
                                written += n
                                // Writing 25 MB of a 50 MB total gives 50.
                                val pct = if (total > 0) (written * 100 / total).toInt().coerceIn(0, 100) else 0
                                _state.value = State.Downloading(
                                    Progress(
                                        percent = pct,
                                        downloadedMb = written / MB,
                                        totalMb = total / MB,
                                    )
                                )
                            }
                        }
                    }
                }
                // The old APK is removed first, so the rename does not depend on overwriting an
                // existing target.
                if (finalFile.exists()) finalFile.delete()
                if (!partFile.renameTo(finalFile)) {
                    throw IllegalStateException("临时文件重命名失败")
                }
                _state.value = State.Done(finalFile)
            } catch (ce: CancellationException) {
                partFile.delete() // 取消时丢弃已下载的部分
                _state.value = State.Idle
            } catch (e: Exception) {
                // The part file is kept here, so the next start resumes from its length.
                _state.value = State.Failed(e.message ?: "下载失败")
            }
        }
    }

    /**
     * The job is not joined here, so its handler deletes the part file and sets Idle only
     * afterwards.
     */
    fun cancel() {
        job?.cancel()
        job = null
    }

    sealed interface State {
        data object Idle : State
        data class Downloading(val progress: Progress) : State
        data class Done(val apkFile: File) : State
        data class Failed(val message: String) : State
    }

    data class Progress(val percent: Int, val downloadedMb: Float, val totalMb: Float)

    companion object {
        /**
         * A float divisor turns byte counts into fractional megabytes instead of truncated
         * integers.
         */
        private const val MB = 1024f * 1024f
    }
}
