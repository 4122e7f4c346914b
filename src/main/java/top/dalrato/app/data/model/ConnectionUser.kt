package top.dalrato.app.data.model

/**
 * 关注 / 粉丝列表中的用户，与搜索结果中的用户同形。
 */
typealias ConnectionUser = SearchUser
