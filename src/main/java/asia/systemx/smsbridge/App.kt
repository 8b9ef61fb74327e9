package asia.systemx.smsbridge

import android.app.Application

/** Process start: crash capture first. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Crash.install(this)
    }
}
