package mobile.infosysta.com.mobileforjiraservicedeskportal

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the session's authentication header to the notification avatars' image requests.
 */
class NotificationInterceptor(private val gvc: GlobalVariableClass) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header(gvc.userAuthentication.first, gvc.userAuthentication.second)
            .build()
        return chain.proceed(request)
    }
}
