package asia.systemx.smsbridge

import androidx.appcompat.app.AppCompatActivity

/** What the app reads, and the inbound filter switch ("filter_on"). */
class PrivacyActivity : AppCompatActivity() {
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        setContentView(Screens.privacy(Kit(this), BuildConfig.INBOUND, Store.filterOn(this),
            { on -> Store.putFlag(this, "filter_on", on); render() }) { finish() })
    }
}
