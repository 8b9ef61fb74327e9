package asia.systemx.smsbridge

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** First start: three pages, then pairing or skip; either sets "onboarded". */
class OnboardingActivity : AppCompatActivity() {
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = savedInstanceState?.getInt("page") ?: 0
        render()
    }

    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); out.putInt("page", page) }

    private fun render() {
        val k = Kit(this)
        setContentView(k.screen(getString(R.string.app_name)) {
            OnboardingScreenContent(page, BuildConfig.INBOUND, k,
                next = { page++; render() },
                pair = { done(); startActivity(Intent(this@OnboardingActivity, PairActivity::class.java)) },
                skip = { done() },
            ).invoke(this)
        })
    }

    private fun done() {
        Store.putFlag(this, "onboarded", true)
        finish()
    }
}
