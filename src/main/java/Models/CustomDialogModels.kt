package Models

/**
 * One choice of the custom select dialog; avatar is a URL and avatarResId a bundled image, 0 when
 * there is none.
 */
class CustomDialogModels(var id: String?, var name: String?, var avatar: String? = "", var avatarResId: Int = 0)
