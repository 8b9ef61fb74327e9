package asia.systemx.smsbridge

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the core stand-in comes up, the app starts under Robolectric at MainActivity
 * as a user starts it, and the screen it shows is printed (texts in order) and drawn to target/screen.png.
 * Excluded from `mvn test`; run with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        val code = core.issueCode()
        println("== core stand-in ${core.base()}")
        println("   pairing code to type: $code")
        println("   QR payload: ${core.qrPayload(code)}")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val root = a.window.decorView
        println("== ${a.javaClass.simpleName}")
        texts(root).filter { it.isNotBlank() }.forEach { println("   $it") }
        val png = File("target/screen.png")
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== drawn to ${png.absolutePath}")
    }
}
