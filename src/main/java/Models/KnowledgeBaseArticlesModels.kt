package Models

/**
 * One knowledge base search hit; articleDescription holds the highlighted body text and
 * articleLink the full article address.
 */
class KnowledgeBaseArticlesModels(var articleId: Int, var articleTitle: String?, var articlePortalName: String?, var articleDescription: String?, var articleLink: String?)
