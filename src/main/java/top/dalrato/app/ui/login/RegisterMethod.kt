package top.dalrato.app.ui.login

/** 注册方式：邮箱或者手机号 */
enum class RegisterMethod { EMAIL, PHONE }
