package top.dalrato.app.ui.checkin

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.data.model.UpdateProfileRequest
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.ui.components.checkInDaysToLocalDates

@RunWith(RobolectricTestRunner::class)
class CheckInJobTest {
    @Before
    fun startBackend() = Backend.ensureRunning()

    private fun loadedVm() = CheckInViewModel(ServiceLocator.checkInRepository).also { vm -> vm.uiState.awaitUntil { !it.isLoading } }

    /** Check in with a mood and a note: the success overlay shows the streak, today turns on in the heatmap, no second submit. */
    @Test
    fun checkInCountsTodayOnce() {
        registerFresh("签到人")
        val vm = loadedVm()
        assertFalse(vm.uiState.value.checkedInToday)
        vm.onMoodChange("开心")
        CheckInContentChangeReference(vm)("今天也要加油")
        CheckInSubmitReference(vm)()
        assertEquals(1, vm.uiState.awaitUntil { it.successStreak != null }.successStreak)
        val done = vm.uiState.awaitUntil { !it.isLoading && !it.isSubmitting }
        assertEquals(1 to 1, done.status?.streak to done.status?.totalDays)
        assertTrue(LocalDate.now() in checkInDaysToLocalDates(done.status!!.recentDays.map { it.date to it.checkedIn }))
        assertFalse(done.canSubmit)
        vm.dismissSuccess()
        assertEquals(null, vm.uiState.value.successStreak)
    }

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
        CheckInLoadStatusReference(vm)()
        vm.uiState.awaitUntil { !it.isLoading }
        vm.submit()
        val asked = vm.uiState.awaitUntil { it.profileIncomplete }
        assertEquals(listOf("grade"), asked.missingFields)
        assertEquals("年级", fieldLabel(asked.missingFields.single()))
        vm.dismissProfileIncomplete()
        assertFalse(vm.uiState.value.profileIncomplete)
    }
}
