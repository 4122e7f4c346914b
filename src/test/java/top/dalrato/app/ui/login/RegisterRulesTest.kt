/*
 * Checks RegisterUiState's password rule and its canSubmit gate on hand-built states, with no
 * Android runtime.
 */
package top.dalrato.app.ui.login

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The password rule and the submit gate of the register form. */
class RegisterRulesTest {

    @Test
    fun passwordNeedsSixCharactersOfTwoKinds() {
        assertEquals("密码至少6位", RegisterUiState(password = "ab12").passwordRuleError())
        assertEquals("密码需包含字母、数字、符号中的至少两种", RegisterUiState(password = "abcdef").passwordRuleError())
        assertNull(RegisterUiState(password = "abc123").passwordRuleError())
        // Digits with a space pass, so the space counts as a symbol and gives two kinds.
        assertNull(RegisterUiState(password = "123 456").passwordRuleError())
    }

    @Test
    fun submitNeedsSixDigitCodeAndTheChosenContact() {
        val filled = RegisterUiState(email = "a@b.c", code = "123456", password = "abc123", nickname = "n", grade = "2024级")
        assertTrue(filled.canSubmit)
        // One digit short of six blocks submit.
        assertFalse(filled.copy(code = "12345").canSubmit)
        // The state holds an email but no phone, so switching the method to PHONE leaves the
        // chosen contact empty and blocks submit.
        assertFalse(filled.copy(method = RegisterMethod.PHONE).canSubmit)
        assertFalse(filled.copy(grade = "").canSubmit)
        assertFalse(filled.copy(isSubmitting = true).canSubmit)
    }
}
