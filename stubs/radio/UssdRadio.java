/*
 * A plain stand-in for the radio's USSD session, which Robolectric's TelephonyManager shadow does
 * not have: a USSD request is answered with the operator reply a test sets (or fails with none).
 * Used as a Robolectric shadow: @Config(shadows = UssdRadio.class).
 */
package radio;

import android.os.Handler;
import android.telephony.TelephonyManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class UssdRadio extends ShadowTelephonyManager {
    public static String operatorReply;
    public static String lastCode;

    @RealObject private TelephonyManager phone;

    @Implementation
    protected void sendUssdRequest(String code, TelephonyManager.UssdResponseCallback callback, Handler handler) {
        lastCode = code;
        String reply = operatorReply;
        handler.post(() -> {
            if (reply == null) callback.onReceiveUssdResponseFailed(phone, code, TelephonyManager.USSD_RETURN_FAILURE);
            else callback.onReceiveUssdResponse(phone, code, reply);
        });
    }
}
