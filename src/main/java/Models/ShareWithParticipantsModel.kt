package Models

/**
 * One entry of the share dialog. participantsId is a user name or account id (String) for people
 * and an Int for organisations; the avatar may be null or empty.
 */
class ShareWithParticipantsModel(var participantsId: Any?, var participantsName: String?, var participantsAvatar: String?)
