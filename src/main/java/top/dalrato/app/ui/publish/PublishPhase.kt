/*
 * Lists the phases of publishing a post, from editing and submitting through review to outcomes;
 * the outcome phases carry their details as fields.
 */
package top.dalrato.app.ui.publish

/**
 * Sealed, so a when expression over it can check that every phase is covered.
 */
sealed interface PublishPhase {

    /** 编辑阶段 */
    data object Editing : PublishPhase

    /** 提交中 */
    data object Submitting : PublishPhase

    /** 审核中 */
    data object Reviewing : PublishPhase

    /** 审核超时 */
    data object ReviewTimeout : PublishPhase

    /** 人工审核中 */
    data object ManualReview : PublishPhase

    /** 审核通过，postId 为帖子 ID */
    data class Passed(val postId: Int) : PublishPhase

    /** 资料不完整，missingFields 为缺失的字段 */
    data class ProfileIncomplete(
        val message: String,
        val missingFields: List<String>,
    ) : PublishPhase

    /** 发帖被拦截 */
    data class Blocked(val message: String) : PublishPhase
}
