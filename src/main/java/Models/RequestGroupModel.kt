/*
 * Holds a request group's name; description and background colour default to empty.
 */
package Models

class RequestGroupModel(var requestGroupName: String, var requestDescription: String = "", var backgroundColor: String = "")
