package top.dalrato.app.data.model

// 分页结果，items为当前页数据
data class PageResult<T>(
    val items: List<T>,
    // hasMore=true 表示还有下一页
    val hasMore: Boolean
)
