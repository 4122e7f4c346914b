package top.dalrato.app.data.model

import kotlinx.serialization.Serializable

// ===== 站点配置 =====
@Serializable
data class SiteConfig(
    val siteName: String = "示例站点",
    val isOpen: Boolean = true,
    val closeMessage: String? = null,
    val postEnabled: Boolean = true,
    val gradeOptions: List<String> = emptyList(),
    val categoryOptions: List<String> = emptyList(),
    val requiredProfileFields: List<String> = emptyList(),
    val ipRegionEnabled: Boolean = true,
    val commentEditMinutes: Int = 0,
    val postDeleteMinutes: Int = 0,
    val commentDeleteMinutes: Int = 0,
    val schoolQuiz: List<SchoolQuizQuestion>? = null,
    // === 音乐功能相关 ===
    // 是否显示点歌设置弹窗，默认开启
    val musicSetupPopupEnabled: Boolean = true,
    // 歌单列表的最后更新时间
    val musicListUpdatedAt: String? = null,
    // 音频试听的起始时间点，默认 0
    val musicPreviewStart: Int = 0,
    // 音频试听的结束时间点，默认 15
    val musicPreviewEnd: Int = 15,
    // 播放器样式，默认 card
    val musicPlayerStyle: String = "card",
    // === About 页面配置 ===
    // APK下载链接
    val aboutApkUrl: String? = null,
    // APK版本号
    val aboutApkVersion: String? = null,
    // APK更新日志
    val aboutApkChangelog: String? = null,
    // App介绍文本
    val aboutIntro: String? = null,
    // 用户协议
    val aboutUserAgreement: String? = null,
    // 隐私政策
    val aboutPrivacyPolicy: String? = null,
    // 更新记录
    val aboutChangelog: String? = null,
    // 常见问题
    val aboutFaq: String? = null,
    // QQ群链接
    val aboutQqGroupLink: String? = null,
    // QQ群二维码
    val aboutQqGroupQrcode: String? = null,
    // 抖音账号
    val aboutDouyinAccounts: String? = null,
    // 快手账号
    val aboutKuaishouAccounts: String? = null,
    // 微信支付二维码
    val aboutWechatPayQrcode: String? = null,
    // 支付宝二维码
    val aboutAlipayQrcode: String? = null,
    // === AI 功能开关 ===
    // AI功能开关
    val aiEnabled: Boolean = false,
    // AI辅助写作开关
    val aiAssistWriteEnabled: Boolean = false,
    // AI聊天开关
    val aiChatEnabled: Boolean = false,
    // AI搜索扩展开关
    val aiSearchExpandEnabled: Boolean = false,
    // AI语音摘要开关
    val aiAudioSummaryEnabled: Boolean = false,
)
