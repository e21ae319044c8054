package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * Owner of [HideLoadingIndicator]: the Insight success step of [CreateScreenFragmentInsightLoader],
 * whose fragment's loading indicator it hides.
 */
internal class GetFieldsRefreshCallback(val parent: CreateScreenFragmentInsightLoader)
