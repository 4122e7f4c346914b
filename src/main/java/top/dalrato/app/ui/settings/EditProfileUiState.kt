/*
 * Holds the edit-profile screen state as one immutable value, keeping the current editable fields
 * beside original copies so derived flags can compare them or combine the progress flags.
 */
package top.dalrato.app.ui.settings

data class EditProfileUiState(
  val isLoading: Boolean = true,
  val loadError: String? = null,
  val nickname: String = "",
  val bio: String = "",
  val gender: String = GENDER_SECRET,
  val grade: String = "",
  val avatarUrl: String? = null,
  val coverUrl: String? = null,
  val originalNickname: String = "",
  val originalBio: String = "",
  val originalGender: String = GENDER_SECRET,
  val originalGrade: String = "",
  val originalAvatar: String? = null,
  val originalCover: String? = null,
  val gradeOptions: List<String> = emptyList(), // 可选年级
  val isSaving: Boolean = false,
  val isUploadingAvatar: Boolean = false,
  val isUploadingCover: Boolean = false,
  val message: String? = null,
) {
  /**
   * True once any of the six editable fields differs from its original; nickname "a" against
   * original "b" gives true even if all else matches.
   */
  val hasChanges: Boolean
    get() =
      nickname != originalNickname ||
        bio != originalBio ||
        gender != originalGender ||
        grade != originalGrade ||
        avatarUrl != originalAvatar ||
        coverUrl != originalCover

  /**
   * True while a save or either image upload is running.
   */
  val isBusy: Boolean
    get() = isSaving || isUploadingAvatar || isUploadingCover

  companion object {
    /**
     * Default for both gender and originalGender, so a fresh state shows no gender change.
     */
    const val GENDER_SECRET = "保密"
    val GENDERS = listOf("男", "女", "保密")
  }
}
