package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * Owner of [HideLoadingIndicatorAlt]: the Insight failure step of
 * [CreateScreenFragmentInsightLoader], whose fragment's loading indicator it hides.
 */
internal class GetFieldsRefreshCallback2(val parent: CreateScreenFragmentInsightLoader)
