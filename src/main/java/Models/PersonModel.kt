package Models

/**
 * Only userId is required; name, email and avatar default to empty strings.
 */
class PersonModel(val userId: String, val userName: String = "", val userEmail: String = "", val userAvatar: String = "")
