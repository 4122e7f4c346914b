/*
 * Builds and holds one process-wide set of shared services: preferences, settings, the HTTP stack,
 * the local database and every repository and uploader. init(app) must run before any lateinit
 * property or dependencies() is read, or Kotlin throws UninitializedPropertyAccessException. Data
 * flows outward from SecurePrefs into the settings, cookie jar and database, and from the cookie
 * jar into ApiClient. ApiClient's Retrofit instance creates each API interface, and its OkHttp
 * client backs the SSE client and uploaders. attachActivity supplies a real captcha manager, and
 * dependencies() bundles everything for the navigation layer.
 */
package top.dalrato.app

import android.app.Activity
import android.app.Application
import coil.Coil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import top.dalrato.app.core.cache.DiskCache
import top.dalrato.app.core.captcha.AliyunCaptchaManager
import top.dalrato.app.core.captcha.CaptchaManager
import top.dalrato.app.core.captcha.NoopCaptchaManager
import top.dalrato.app.core.net.ApiClient
import top.dalrato.app.core.net.NotificationSseClient
import top.dalrato.app.core.net.PersistentCookieJar
import top.dalrato.app.core.net.appJson
import top.dalrato.app.core.prefs.PerformanceSettings
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.core.prefs.ThemeSettings
import top.dalrato.app.data.api.AiApi
import top.dalrato.app.data.api.AuthApi
import top.dalrato.app.data.api.CheckInApi
import top.dalrato.app.data.api.ConfigApi
import top.dalrato.app.data.api.DraftApi
import top.dalrato.app.data.api.GradApi
import top.dalrato.app.data.api.HomeWidgetApi
import top.dalrato.app.data.api.MessageApi
import top.dalrato.app.data.api.ModerationApi
import top.dalrato.app.data.api.MusicApi
import top.dalrato.app.data.api.NotificationApi
import top.dalrato.app.data.api.PostApi
import top.dalrato.app.data.api.RankingApi
import top.dalrato.app.data.api.SearchApi
import top.dalrato.app.data.api.StickerApi
import top.dalrato.app.data.api.TagApi
import top.dalrato.app.data.api.UserApi
import top.dalrato.app.data.cache.AppDatabase
import top.dalrato.app.data.cache.CacheCleaner
import top.dalrato.app.data.export.DataExporter
import top.dalrato.app.data.repository.AuthRepository
import top.dalrato.app.data.repository.CheckInRepository
import top.dalrato.app.data.repository.ConfigRepository
import top.dalrato.app.data.repository.GraduationRepository
import top.dalrato.app.data.repository.HomeWidgetRepository
import top.dalrato.app.data.repository.MessageRepository
import top.dalrato.app.data.repository.ModerationRepository
import top.dalrato.app.data.repository.MusicRepository
import top.dalrato.app.data.repository.NotificationRepository
import top.dalrato.app.data.repository.PostRepository
import top.dalrato.app.data.repository.PostSlugResolver
import top.dalrato.app.data.repository.PublishRepository
import top.dalrato.app.data.repository.RankingRepository
import top.dalrato.app.data.repository.SearchRepository
import top.dalrato.app.data.repository.SessionCacheCleaner
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.data.repository.TagRepository
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.data.upload.AudioUploader
import top.dalrato.app.data.upload.GraduationUploader
import top.dalrato.app.data.upload.ImageUploader
import top.dalrato.app.data.upload.VideoUploader
import top.dalrato.app.push.NoopPushTokenRepository
import top.dalrato.app.push.PushTokenRepository
import top.dalrato.app.ui.navigation.AppDependencies

/**
 * As a Kotlin object this is created once per process, so every property below is global state
 * shared by all callers.
 */
object ServiceLocator {

    /**
     * Built first in init because the settings, cookie jar, database, config and auth repositories
     * all receive this same instance.
     */
    lateinit var prefs: SecurePrefs
        private set
    lateinit var themeSettings: ThemeSettings
        private set
    lateinit var performanceSettings: PerformanceSettings
        private set
    /**
     * The same instance is passed to ApiClient and to CacheCleaner, so both work on one jar rather
     * than on separate copies.
     */
    lateinit var cookieJar: PersistentCookieJar
        private set
    lateinit var apiClient: ApiClient
        private set

    lateinit var authRepository: AuthRepository
        private set
    lateinit var postRepository: PostRepository
        private set
    lateinit var notificationRepository: NotificationRepository
        private set
    lateinit var publishRepository: PublishRepository
        private set
    lateinit var configRepository: ConfigRepository
        private set
    lateinit var searchRepository: SearchRepository
        private set
    lateinit var userRepository: UserRepository
        private set
    lateinit var checkInRepository: CheckInRepository
        private set
    lateinit var rankingRepository: RankingRepository
        private set
    lateinit var homeWidgetRepository: HomeWidgetRepository
        private set
    lateinit var stickerRepository: StickerRepository
        private set
    lateinit var moderationRepository: ModerationRepository
        private set
    lateinit var tagRepository: TagRepository
        private set
    lateinit var messageRepository: MessageRepository
        private set
    lateinit var notificationSse: NotificationSseClient
        private set
    lateinit var graduationRepository: GraduationRepository
        private set
    lateinit var musicRepository: MusicRepository
        private set
    lateinit var aiApi: AiApi
        private set
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.IO keeps
     * cache clearing off the main thread. The scope lives as long as this object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var imageUploader: ImageUploader
        private set
    lateinit var audioUploader: AudioUploader
        private set
    lateinit var videoUploader: VideoUploader
        private set
    lateinit var dataExporter: DataExporter
        private set
    lateinit var slugResolver: PostSlugResolver
        private set
    lateinit var pushTokenRepository: PushTokenRepository
        private set

    /**
     * Stays null until attachActivity runs, and each later call replaces it.
     */
    private var activityCaptchaManager: CaptchaManager? = null
    private val fallbackCaptchaManager: CaptchaManager = NoopCaptchaManager()

    /**
     * Evaluated on every read, so callers get the no-op manager until an activity has been
     * attached.
     */
    val captchaManager: CaptchaManager
        get() = activityCaptchaManager ?: fallbackCaptchaManager
    lateinit var diskCache: DiskCache
        private set

    /**
     * Builds a new AliyunCaptchaManager bound to the given activity and keeps it until the next
     * call. A bundle that dependencies() already returned keeps whatever manager it captured.
     */
    fun attachActivity(activity: Activity) {
        activityCaptchaManager = AliyunCaptchaManager(activity, appJson)
    }

    /**
     * Order matters here. prefs must exist before the settings and cookie jar, cookieJar before
     * apiClient, and diskCache and the database before the repositories that take them. A second
     * call rebuilds and reassigns every service.
     */
    fun init(app: Application) {
        prefs = SecurePrefs(app)
        themeSettings = ThemeSettings(prefs)
        performanceSettings = PerformanceSettings(prefs)
        cookieJar = PersistentCookieJar(prefs)
        apiClient = ApiClient(cookieJar)

        diskCache = DiskCache(app, appJson)

        // The database is opened with prefs as well as the context, and its post-cache and draft
        // DAOs are shared with the repositories below.
        val db = AppDatabase.get(app, prefs)
        val postCache = db.postCacheDao()
        val draftDao = db.draftDao()
        // Bundles the post cache, drafts, prefs and cookie jar so that one cleaner can wipe
        // session data. Only AuthRepository receives it.
        val cleaner: SessionCacheCleaner = CacheCleaner(postCacheDao = postCache, draftDao = draftDao, prefs = prefs, cookieJar = cookieJar)

        authRepository = AuthRepository(apiClient.retrofit.create(AuthApi::class.java), prefs, cleaner, appJson)
        postRepository = PostRepository(apiClient.retrofit.create(PostApi::class.java), postCache, appJson)
        notificationRepository = NotificationRepository(apiClient.retrofit.create(NotificationApi::class.java), appJson)
        // Each retrofit.create call returns its own proxy, so PublishRepository's PostApi and
        // TagApi are separate objects from those given to PostRepository and TagRepository, all
        // backed by one Retrofit instance.
        publishRepository = PublishRepository(apiClient.retrofit.create(PostApi::class.java), apiClient.retrofit.create(DraftApi::class.java), apiClient.retrofit.create(TagApi::class.java), draftDao, appJson)
        configRepository = ConfigRepository(apiClient.retrofit.create(ConfigApi::class.java), prefs, appJson)
        searchRepository = SearchRepository(apiClient.retrofit.create(SearchApi::class.java), appJson)
        userRepository = UserRepository(apiClient.retrofit.create(UserApi::class.java), appJson)
        checkInRepository = CheckInRepository(apiClient.retrofit.create(CheckInApi::class.java), appJson)
        rankingRepository = RankingRepository(apiClient.retrofit.create(RankingApi::class.java), appJson)
        homeWidgetRepository = HomeWidgetRepository(apiClient.retrofit.create(HomeWidgetApi::class.java), appJson)
        stickerRepository = StickerRepository(apiClient.retrofit.create(StickerApi::class.java), appJson)
        moderationRepository = ModerationRepository(apiClient.retrofit.create(ModerationApi::class.java), appJson)
        tagRepository = TagRepository(apiClient.retrofit.create(TagApi::class.java), appJson)
        messageRepository = MessageRepository(apiClient.retrofit.create(MessageApi::class.java), appJson, diskCache)
        // The SSE client, graduation uploader, media uploaders, exporter and slug resolver take
        // the raw okHttp client from apiClient instead of a Retrofit interface.
        notificationSse = NotificationSseClient(apiClient.okHttp, appJson)
        graduationRepository = GraduationRepository(apiClient.retrofit.create(GradApi::class.java), GraduationUploader(apiClient.okHttp), appJson)
        musicRepository = MusicRepository(apiClient.retrofit.create(MusicApi::class.java), appJson)
        // Exposed directly as an API interface, with no repository in front of it.
        aiApi = apiClient.retrofit.create(AiApi::class.java)
        imageUploader = ImageUploader(apiClient.okHttp)
        audioUploader = AudioUploader(apiClient.okHttp)
        videoUploader = VideoUploader(apiClient.okHttp)
        dataExporter = DataExporter(apiClient.okHttp)
        slugResolver = PostSlugResolver(apiClient.okHttp)
        // Push token handling is wired to a no-op implementation.
        pushTokenRepository = NoopPushTokenRepository()
    }

    /**
     * Each call builds a new bundle from the current fields. captchaManager is read once at this
     * point, so a bundle created before attachActivity holds the no-op manager even after an
     * activity is attached.
     */
    fun dependencies() = AppDependencies(
        authRepository = authRepository,
        postRepository = postRepository,
        notificationRepository = notificationRepository,
        publishRepository = publishRepository,
        configRepository = configRepository,
        searchRepository = searchRepository,
        userRepository = userRepository,
        checkInRepository = checkInRepository,
        rankingRepository = rankingRepository,
        homeWidgetRepository = homeWidgetRepository,
        stickerRepository = stickerRepository,
        moderationRepository = moderationRepository,
        graduationRepository = graduationRepository,
        musicRepository = musicRepository,
        aiApi = aiApi,
        tagRepository = tagRepository,
        messageRepository = messageRepository,
        slugResolver = slugResolver,
        imageUploader = imageUploader,
        audioUploader = audioUploader,
        videoUploader = videoUploader,
        dataExporter = dataExporter,
        captchaManager = captchaManager,
        securePrefs = prefs,
        themeSettings = themeSettings,
        performanceSettings = performanceSettings,
        imageCacheClear = {
            val appContext = DalratoApp.instance
            scope.launch {
                // runCatching swallows any exception from Coil, so a failed clear is silent and
                // the launched coroutine still completes normally.
                runCatching {
                    // memoryCache is nullable when the loader has no memory cache, and ?.let then
                    // skips the clear. The loader is looked up again for the disk cache below.
                    Coil.imageLoader(appContext).memoryCache?.let { cache ->
                        cache.clear()
                    }
                    // Clears Coil's on-disk image cache on the IO dispatcher. Like the memory
                    // cache above, it is skipped when the loader has no disk cache.
                    Coil.imageLoader(appContext).diskCache?.let { cache ->
                        cache.clear()
                    }
                }
            }
        },
    )
}
