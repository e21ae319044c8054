package mobile.infosysta.com.mobileforjiraservicedeskportal

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the session's authentication header to every image request of the dashboard's Picasso.
 * The header is read per request, so a later login or logout is picked up.
 */
class DashboardInterceptor(private val globalUser: GlobalVariableClass) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header(globalUser.userAuthentication.first, globalUser.userAuthentication.second)
            .build()
        return chain.proceed(request)
    }
}
