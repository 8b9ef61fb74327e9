package asia.systemx.smsbridge

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager

/** The phone's active SIMs; empty without the phone-state permission. */
object Sims {
    fun list(ctx: Context): List<Sim> = runCatching {
        val sm = ctx.getSystemService(SubscriptionManager::class.java)
        sm.activeSubscriptionInfoList.orEmpty().map {
            // The number needs READ_PHONE_NUMBERS; without it the SIM is listed with an empty number.
            val number = runCatching { if (Build.VERSION.SDK_INT >= 33) sm.getPhoneNumber(it.subscriptionId)
                else @Suppress("DEPRECATION") it.number }.getOrNull()
            Sim(it.simSlotIndex, it.displayName?.toString() ?: "", number ?: "")
        }.sortedBy { it.slot }
    }.getOrDefault(emptyList())
}
