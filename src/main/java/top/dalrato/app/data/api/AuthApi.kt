/*
 * Retrofit interface for account endpoints under api/auth: captcha settings, login, registration,
 * logout, current-user lookup, SMS and code sending, password reset and a school quiz check. Each
 * method is a suspend call whose request body and reply are the model types in its signature, and
 * three of them share SimpleResponse as their reply.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import top.dalrato.app.data.model.CaptchaConfig
import top.dalrato.app.data.model.LoginRequest
import top.dalrato.app.data.model.LoginResponse
import top.dalrato.app.data.model.MeResponse
import top.dalrato.app.data.model.RegisterRequest
import top.dalrato.app.data.model.RegisterResponse
import top.dalrato.app.data.model.ResetPasswordRequest
import top.dalrato.app.data.model.ResetPasswordResponse
import top.dalrato.app.data.model.SchoolQuizVerifyRequest
import top.dalrato.app.data.model.SchoolQuizVerifyResponse
import top.dalrato.app.data.model.SendCodeRequest
import top.dalrato.app.data.model.SendSmsRequest
import top.dalrato.app.data.model.SimpleResponse

/**
 * AuthApi
 *
 * - login:    POST /api/auth/login → LoginResponse
 * - register: POST /api/auth/register
 * - logout:   POST /api/auth/logout
 * - me:       GET  /api/auth/me
 * - captcha-config: GET /api/auth/captcha-config
 */
interface AuthApi {

    /**
     * The reply body is decoded straight into CaptchaConfig, with no separate response wrapper
     * type.
     */
    @GET("api/auth/captcha-config")
    suspend fun captchaConfig(): CaptchaConfig

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): RegisterResponse

    /**
     * Takes no parameters, so this POST carries no request body.
     */
    @POST("api/auth/logout")
    suspend fun logout(): SimpleResponse

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    /**
     * send-sms and send-code are separate endpoints with their own request types, though both
     * decode into SimpleResponse.
     */
    @POST("api/auth/send-sms")
    suspend fun sendSms(@Body body: SendSmsRequest): SimpleResponse

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body body: ResetPasswordRequest): ResetPasswordResponse

    @POST("api/auth/send-code")
    suspend fun sendCode(@Body body: SendCodeRequest): SimpleResponse

    @POST("api/auth/verify-school-quiz")
    suspend fun verifySchoolQuiz(@Body body: SchoolQuizVerifyRequest): SchoolQuizVerifyResponse
}
