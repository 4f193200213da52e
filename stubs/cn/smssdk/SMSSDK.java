// Stand-in for the SMSSDK verification service, which no registry serves: it "sends" each code by
// keeping it for the phone it went to.
package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SMSSDK {
    private static final String TAG = "SMSSDK";
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> sentCodes = new ConcurrentHashMap<String, String>();

    public static void getVerificationCode(String country, String phone) {
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        sentCodes.put(phone, code);
        Log.i(TAG, "Code sent to +" + country + " " + phone);
    }

    /**
     * The last code sent to phone, as its SMS reads; null when none was sent.
     */
    public static String codeSentTo(String phone) {
        return sentCodes.get(phone);
    }
}
