package top.dalrato.app.ui.profile

/** 当前用户与主页主人的关注关系。 */
enum class FollowUiState { Unknown, Self, None, Pending, Following }
