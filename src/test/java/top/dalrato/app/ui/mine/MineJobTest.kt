package top.dalrato.app.ui.mine

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.dalrato.app.ServiceLocator
import top.dalrato.app.testing.Backend
import top.dalrato.app.testing.FRESH_PASSWORD
import top.dalrato.app.testing.ServerUser
import top.dalrato.app.testing.awaitUntil
import top.dalrato.app.testing.registerFresh
import top.dalrato.app.ui.theme.ThemeMode

@RunWith(RobolectricTestRunner::class)
class MineJobTest {
    @Before
    fun startBackend() = Backend.ensureRunning()

    /** My page: stats and my posts, a favourite moved into a new folder and removed, a refresh that ends, the theme. */
    @Test
    fun myPageShowsPostsAndKeepsFavouritesInFolders() {
        val me = registerFresh("我的页")
        val postId = ServerUser(me.email!!, FRESH_PASSWORD).publish("我的页测试帖子，看看能不能出现在我的帖子里")
        runBlocking { ServiceLocator.postRepository.toggleFavorite(postId) }

        val vm = MineViewModel(ServiceLocator.userRepository, ServiceLocator.postRepository, ServiceLocator.themeSettings)
        vm.setCurrentUser(me)
        val loaded = vm.uiState.awaitUntil { !it.isLoading && it.stats != null && it.favorites.isNotEmpty() }
        assertEquals(listOf(postId), loaded.myPosts.map { it.id })
        assertEquals(1, loaded.stats?.postsCount)
        assertEquals(listOf(postId), loaded.favorites.map { it.id })

        vm.createFolder("想再看")
        val folder = vm.uiState.awaitUntil { s -> s.folders.any { it.name == "想再看" } }.folders.single()
        assertEquals("已创建分组「想再看」", vm.uiState.value.toastMessage)
        vm.moveFavorite(postId, folder.id)
        vm.uiState.awaitUntil { it.toastMessage == "已移动到分组" && it.folders.single().count == 1 }
        mineTabRow(vm)(folder.id)
        assertEquals(listOf(postId), vm.uiState.awaitUntil { it.selectedFolderId == folder.id && it.favorites.isNotEmpty() }.favorites.map { it.id })
        vm.removeFavorite(postId)
        vm.uiState.awaitUntil { it.favorites.isEmpty() }

        vm.refresh()
        assertTrue(vm.uiState.value.isLoading)
        vm.uiState.awaitUntil { !it.isLoading }
        vm.setThemeMode(ThemeMode.Dark)
        assertEquals(ThemeMode.Dark, ServiceLocator.themeSettings.mode.value)
        vm.setThemeMode(ThemeMode.System)
    }
}
