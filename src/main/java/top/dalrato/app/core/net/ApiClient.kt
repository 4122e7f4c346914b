/*
 * Builds one OkHttp client from the given cookie jar and a 401-watching interceptor, then one
 * Retrofit on top of it that uses appJson for bodies.
 */
package top.dalrato.app.core.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 共享的 OkHttp / Retrofit。登录态由 [cookieJar] 注入；任何 401 响应都会发出
 * [AuthEvents.notifyUnauthorized]，由收集方清理会话并回到登录页。
 */
class ApiClient(cookieJar: PersistentCookieJar) {

    val okHttp: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // The response is still passed on unchanged, so callers see the 401 as usual.
            if (response.code == 401) AuthEvents.notifyUnauthorized()
            response
        }
        .build()

    /**
     * Retrofit needs a base URL ending in a slash so that relative paths such as api/search
     * resolve under BASE_URL.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("$BASE_URL/")
        .client(okHttp)
        .addConverterFactory(appJson.asConverterFactory("application/json".toMediaType()))
        .build()
}
