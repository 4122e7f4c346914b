/*
 * Passes the question index and new answer text straight to RegisterViewModel.onQuizAnswerChange.
 */
package top.dalrato.app.ui.login

internal class QuizAnswerChangeHandler(
    private val viewModel: RegisterViewModel
) : (Int, String) -> Unit {
    override fun invoke(index: Int, value: String) {
        viewModel.onQuizAnswerChange(index, value)
    }
}
