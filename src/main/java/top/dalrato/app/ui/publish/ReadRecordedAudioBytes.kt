package top.dalrato.app.ui.publish

import java.io.File

/**
 * 读取刚录制的音频文件字节（[File.readBytes]）。
 */
suspend fun readRecordedAudioBytes(file: File): ByteArray = file.readBytes()
