package Models

/**
 * Holds a notification's issue key, text, date, avatar, portal id and readeMessage flag.
 */
class NotificationModel(var issueKey: String, var notificationTitle: String, var notificationMessage: String, var date: String, var avatar: String, var readeMessage: Boolean = false, var portalId: String)
