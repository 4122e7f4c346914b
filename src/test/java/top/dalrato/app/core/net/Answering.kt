package top.dalrato.app.core.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit

/** [client] with every call answered in-process by [answer] (status code, body). */
fun answering(client: OkHttpClient, contentType: String = "application/json", answer: (Request) -> Pair<Int, String>): OkHttpClient =
    client.newBuilder()
        .addInterceptor { chain ->
            val (code, body) = answer(chain.request())
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("")
                .body(body.toResponseBody(contentType.toMediaType()))
                .build()
        }
        .build()

/** The app's Retrofit (base URL, converter, 401 hook, cookie jar) over an in-process [answer]. */
fun ApiClient.answering(answer: (Request) -> Pair<Int, String>): Retrofit =
    retrofit.newBuilder().client(answering(okHttp, answer = answer)).build()
