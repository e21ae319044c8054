package mobile.infosysta.com.mobileforjiraservicedeskportal

import okhttp3.Interceptor

/**
 * Adds the session's authentication header to the notification avatars' image requests, as the
 * dashboard's interceptor does.
 */
class NotificationInterceptor(gvc: GlobalVariableClass) : Interceptor by DashboardInterceptor(gvc)
