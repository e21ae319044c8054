package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * Owner of [InsightSuccessHideLoaderTask]: the Insight success step of
 * [CreateScreenFragmentInsightLoader], whose fragment's loading indicator it hides.
 */
internal class InsightSuccessCallback(val parent: CreateScreenFragmentInsightLoader)
