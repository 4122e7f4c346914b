package top.dalrato.app.ui.checkin

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.model.UpdateProfileRequest
import top.dalrato.app.testing.awaitText
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.launchApp
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.testing.runId
import top.dalrato.app.ui.components.checkInDaysToLocalDates
import top.dalrato.app.ui.components.isoStringsToLocalDates
import top.dalrato.app.ui.mine.freshUser
import top.dalrato.app.ui.mine.back

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CheckInJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Check in from the feed's calendar icon with a mood and a note: afterwards the streak and total read 1, the
     * button is spent, and back on the feed the icon tells the streak.
     */
    @Test
    fun checkInWithMoodAndNoteShowsTheStreak() {
        freshUser("签${runId()}")
        launchApp().use {
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("签到").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("签到").performClick()
            rule.awaitText("今天心情（可选）")
            rule.onNodeWithText("开心").performClick()
            rule.onNodeWithText("一句话寄语（可选，≤200 字）").performTextInput("今天也要加油")
            rule.onNode(hasText("签到") and hasClickAction()).performClick()
            rule.awaitText("今日已签到")
            rule.awaitText("累计签到 1 天")
            rule.onNodeWithText("1 天").assertExists()
            rule.back()
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("已连续签到 1 天").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private fun loadedVm() = CheckInViewModel(ServiceLocator.checkInRepository).also { vm -> vm.uiState.awaitUntil { !it.isLoading } }

    /** A screen opened before today's check-in elsewhere: its submit gets the 400 and reloads as checked in. */
    @Test
    fun staleScreenLearnsItIsAlreadyCheckedIn() {
        registerFresh("两屏签到")
        val first = loadedVm()
        val stale = loadedVm()
        first.submit()
        first.uiState.awaitUntil { it.successStreak != null }
        stale.submit()
        val reloaded = stale.uiState.awaitUntil { !it.isSubmitting && !it.isLoading && it.checkedInToday }
        assertEquals(null to 1, reloaded.successStreak to reloaded.status?.totalDays)
        assertFalse(reloaded.canSubmit)
    }

    /** Without a grade the check-in asks to complete the profile, naming the field. */
    @Test
    fun incompleteProfileOpensTheDialog() {
        registerFresh("缺年级")
        runBlocking { ServiceLocator.userRepository.updateProfile(UpdateProfileRequest(grade = "")) }
        val vm = loadedVm()
        vm.submit()
        val asked = vm.uiState.awaitUntil { it.profileIncomplete }
        assertEquals(listOf("grade"), asked.missingFields)
        assertEquals("年级", fieldLabel(asked.missingFields.single()))
        vm.dismissProfileIncomplete()
        assertFalse(vm.uiState.value.profileIncomplete)
    }

    /** Heatmap dates: checked days by their yyyy-MM-dd date, profile check-ins by their instant in the local zone; bad ones skipped. */
    @Test
    fun heatmapDates() {
        assertEquals(
            setOf(LocalDate.of(2026, 3, 7)),
            checkInDaysToLocalDates(listOf("2026-03-07" to true, "2026-03-08" to false, "03/09" to true)),
        )
        val instant = "2026-03-07T23:30:00Z"
        assertEquals(
            setOf(Instant.parse(instant).atZone(ZoneId.systemDefault()).toLocalDate()),
            isoStringsToLocalDates(listOf(instant, "2026-03-07T23:40:00Z", "昨天")),
        )
    }
}
