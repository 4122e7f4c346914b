package top.dalrato.app.core.prefs

import kotlinx.serialization.json.Json

/**
 * Takes the caller's Json so that saving and loading use the same configuration.
 */
fun BenchmarkReport.toJson(json: Json): String =
  json.encodeToString(BenchmarkReport.serializer(), this)
