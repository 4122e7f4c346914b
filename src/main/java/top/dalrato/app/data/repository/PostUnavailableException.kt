/*
 * Exception type that carries only a message string, with no cause or extra fields.
 */
package top.dalrato.app.data.repository

class PostUnavailableException(message: String) : Exception(message)
