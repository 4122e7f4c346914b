/*
 * Report reasons, each pairing a wire value with a display label.
 */
package top.dalrato.app.data.model

enum class ReportReason(val value: String, val label: String) {
    SPAM("spam", "垃圾信息"),
    PORN("porn", "色情低俗"),
    ILLEGAL("illegal", "违法违规"),
    ATTACK("attack", "人身攻击"),
    OTHER("other", "其他");

    companion object {
        /**
         * An unknown value falls back to the OTHER label instead of failing.
         */
        fun labelOf(value: String): String =
            entries.firstOrNull { it.value == value }?.label ?: "其他"
    }
}
