package top.dalrato.app.ui.media

/** 选择器模式 */
enum class MediaPickerMode { IMAGES, IMAGE, VIDEO, AUDIO }
