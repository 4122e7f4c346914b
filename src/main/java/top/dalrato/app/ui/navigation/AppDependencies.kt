package top.dalrato.app.ui.navigation

import top.dalrato.app.core.captcha.CaptchaManager
import top.dalrato.app.core.prefs.PerformanceSettings
import top.dalrato.app.core.prefs.SecurePrefs
import top.dalrato.app.core.prefs.ThemeSettings
import top.dalrato.app.data.api.AiApi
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
import top.dalrato.app.data.repository.StickerRepository
import top.dalrato.app.data.repository.TagRepository
import top.dalrato.app.data.repository.UserRepository
import top.dalrato.app.data.upload.AudioUploader
import top.dalrato.app.data.upload.ImageUploader
import top.dalrato.app.data.upload.VideoUploader

/**
 * Container for the app's repositories, uploaders and settings.
 */
data class AppDependencies(
  val authRepository: AuthRepository,
  val postRepository: PostRepository,
  val notificationRepository: NotificationRepository,
  val publishRepository: PublishRepository,
  val configRepository: ConfigRepository,
  val searchRepository: SearchRepository,
  val userRepository: UserRepository,
  val checkInRepository: CheckInRepository,
  val rankingRepository: RankingRepository,
  val homeWidgetRepository: HomeWidgetRepository,
  val stickerRepository: StickerRepository,
  val moderationRepository: ModerationRepository,
  val tagRepository: TagRepository,
  val messageRepository: MessageRepository,
  val graduationRepository: GraduationRepository,
  val musicRepository: MusicRepository,
  val aiApi: AiApi,
  val slugResolver: PostSlugResolver,
  val imageUploader: ImageUploader,
  val audioUploader: AudioUploader,
  val videoUploader: VideoUploader,
  val dataExporter: DataExporter,
  val captchaManager: CaptchaManager,
  val securePrefs: SecurePrefs,
  val themeSettings: ThemeSettings,
  val performanceSettings: PerformanceSettings,
  val imageCacheClear: () -> Unit,
)
