package Models

/**
 * One user found by the participant search; id is the user name, inComing is false for search
 * results.
 */
class ParticipantsModel(var id: String, var accountId: String, var displayName: String, var emailAddress: String, var active: Boolean, var selfUrl: String, var avatarUrl: String, var inComing: Boolean)
