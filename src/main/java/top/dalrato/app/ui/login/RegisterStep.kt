/*
 * Names the three register screens: quiz, info and form.
 */
package top.dalrato.app.ui.login

enum class RegisterStep { QUIZ, INFO, FORM }
