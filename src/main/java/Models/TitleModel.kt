package Models

/**
 * A header row of the request filter lists; titleSubtext carries the filter value (for example
 * "org-12") and is empty for plain headers.
 */
class TitleModel(var titleId: String, var titleText: String, var titleSubtext: String = "")
