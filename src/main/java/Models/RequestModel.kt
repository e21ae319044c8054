/*
 * Holds a request's key, nullable portalId, summary, status, reporter, type name and isResolved.
 */
package Models

class RequestModel(var issueKey: String, var portalId: Int?, var summary: String, var status: String, var requestTypeAvatar: String = "", var reporterDisplayName: String, var isResolved: Boolean, var requestTypeName: String)
