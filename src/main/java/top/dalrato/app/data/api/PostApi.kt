/*
 * Declares the Retrofit suspend calls behind posts and comments: feeds, detail, creation and
 * deletion, likes and favorites, versions, related posts and per-post extras such as AI review and
 * audio text. Paged calls take a page and pageSize query pair. Comment calls other than listing
 * and creating address the comment by its own id under api/comments rather than through its post.
 * Each call returns the decoded body or throws Retrofit's HttpException on a non-2xx status.
 */
package top.dalrato.app.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import top.dalrato.app.data.model.AiReviewResponse
import top.dalrato.app.data.model.AudioTextResponse
import top.dalrato.app.data.model.Comment
import top.dalrato.app.data.model.CommentEditResponse
import top.dalrato.app.data.model.CommentLikeResponse
import top.dalrato.app.data.model.CommentPage
import top.dalrato.app.data.model.CreateCommentRequest
import top.dalrato.app.data.model.CreatePostRequest
import top.dalrato.app.data.model.EditCommentRequest
import top.dalrato.app.data.model.FavoriteResponse
import top.dalrato.app.data.model.FollowingPostsResponse
import top.dalrato.app.data.model.LikeResponse
import top.dalrato.app.data.model.Post
import top.dalrato.app.data.model.PostPage
import top.dalrato.app.data.model.PostVersionsResponse
import top.dalrato.app.data.model.RandomPostResponse
import top.dalrato.app.data.model.RelatedPostsResponse
import top.dalrato.app.data.model.SimpleResponse
import top.dalrato.app.data.model.SuccessPostsResponse
import top.dalrato.app.data.model.ViewResponse

interface PostApi {
    @GET("api/posts/{id}/ai-review")
    suspend fun aiReview(
        @Path("id") postId: Int,
    ): AiReviewResponse

    @GET("api/posts/{id}/audio-text")
    suspend fun audioText(
        @Path("id") postId: Int,
    ): AudioTextResponse

    /**
     * The sort string is sent verbatim; no value is checked on the client.
     */
    @GET("api/posts/{id}/comments")
    suspend fun comments(
        @Path("id") postId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sort") sort: String,
    ): CommentPage

    @POST("api/posts/{id}/comments")
    suspend fun createComment(
        @Path("id") postId: Int,
        @Body body: CreateCommentRequest,
    ): Comment

    @POST("api/posts")
    suspend fun createPost(
        @Body body: CreatePostRequest,
    ): Post

    @DELETE("api/comments/{id}")
    suspend fun deleteComment(
        @Path("id") commentId: Int,
    ): SimpleResponse

    @DELETE("api/posts/{id}")
    suspend fun deletePost(
        @Path("id") postId: Int,
    ): SimpleResponse

    /**
     * Detail does not hit the view endpoint; recording a view is its own POST.
     */
    @GET("api/posts/{id}")
    suspend fun detail(
        @Path("id") postId: Int,
    ): Post

    @PATCH("api/comments/{id}")
    suspend fun editComment(
        @Path("id") commentId: Int,
        @Body body: EditCommentRequest,
    ): CommentEditResponse

    /**
     * Favorite and like send no body; only the post id in the path names the target.
     */
    @POST("api/posts/{id}/favorite")
    suspend fun favorite(
        @Path("id") postId: Int,
    ): FavoriteResponse

    /**
     * Following and success use fixed words beside api/posts/{id}; postId is an Int, so those
     * words never reach that path through detail.
     */
    @GET("api/posts/following")
    suspend fun following(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): FollowingPostsResponse

    @POST("api/posts/{id}/like")
    suspend fun like(
        @Path("id") postId: Int,
    ): LikeResponse

    @POST("api/comments/{id}/like")
    suspend fun likeComment(
        @Path("id") commentId: Int,
    ): CommentLikeResponse

    /**
     * Retrofit omits category or tag when null, so either filter can be left off the feed query.
     */
    @GET("api/posts")
    suspend fun list(
        @Query("sort") sort: String,
        @Query("category") category: String?,
        @Query("tag") tag: String?,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): PostPage

    @GET("api/posts/random")
    suspend fun random(): RandomPostResponse

    @GET("api/posts/{id}/related")
    suspend fun related(
        @Path("id") postId: Int,
    ): RelatedPostsResponse

    @GET("api/posts/success")
    suspend fun success(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): SuccessPostsResponse

    /**
     * Versions are fetched by post id alone, without paging.
     */
    @GET("api/posts/{id}/versions")
    suspend fun versions(
        @Path("id") postId: Int,
    ): PostVersionsResponse

    @POST("api/posts/{id}/view")
    suspend fun view(
        @Path("id") postId: Int,
    ): ViewResponse
}
