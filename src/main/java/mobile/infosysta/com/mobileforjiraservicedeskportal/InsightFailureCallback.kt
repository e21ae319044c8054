package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * Owner of [InsightFailureHideLoaderTask]: the Insight failure step of
 * [CreateScreenFragmentInsightLoader], whose fragment's loading indicator it hides.
 */
internal class InsightFailureCallback(val parent: CreateScreenFragmentInsightLoader)
