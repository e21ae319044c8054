/*
 * OkHttp interceptor that signs the dashboard's image requests with the current session header.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the session's authentication header to every image request of the dashboard's Picasso to
 * the site's own host.
 * The header is read per request, so a later login or logout is picked up.
 */
class DashboardInterceptor(private val globalUser: GlobalVariableClass) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Only the site's own host gets the header; an image elsewhere is fetched without it.
        if (!UtilsClass.isInstanceHost(chain.request().url().url(), globalUser.baseUrl)) return chain.proceed(chain.request())
        // header replaces any value already set under that name, so the request carries exactly
        // one. userAuthentication holds the header name first and its value second.
        val request = chain.request().newBuilder()
            .header(globalUser.userAuthentication.first, globalUser.userAuthentication.second)
            .build()
        return chain.proceed(request)
    }
}
