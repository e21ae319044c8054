/*
 * Drives one cold start under Robolectric. Reading TestSite.url starts the local site before any
 * activity runs. The redirect activity then starts LoginActivity, which TestSite.next waits for
 * and launches. Once the login screen shows its sign-up link, the window's decor view is drawn
 * into a bitmap.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host: starts the stand-in site, launches the launcher activity the way the
 * system would, follows it to the first screen and saves a picture of it as target/first-screen.png.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("Stand-in site at ${TestSite.url}")
        Robolectric.buildActivity(HandleRedirectionActivity::class.java).setup()
        val screen = TestSite.next(LoginActivity::class.java)
        TestSite.waitFor("the site's login model") { screen.findViewById<View>(R.id.tv_signUp).visibility == View.VISIBLE }
        val root = screen.window.decorView
        // The bitmap takes the decor view's laid-out size. Native graphics mode makes the draw
        // produce real pixels.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/first-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: ${screen.javaClass.simpleName}, saved as target/first-screen.png")
    }
}
