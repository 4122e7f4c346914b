/*
 * Fetches the sticker list as a bare JSON array, unpaged.
 */
package top.dalrato.app.data.api

import retrofit2.http.GET

import top.dalrato.app.data.model.Sticker

interface StickerApi {
    @GET("api/stickers")
    suspend fun stickers(): List<Sticker>
}
