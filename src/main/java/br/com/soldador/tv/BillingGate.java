/*
 * Keeps the account's playback authorization from the last paired sync. The sync response carries
 * "billing": {allowed, message, validForMs}; update stores it with the time it was received, and
 * canPlay holds only while it is allowed and still within its validity. A wall clock set back
 * before the stored time counts as expired.
 */
package br.com.soldador.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class BillingGate {

    private BillingGate() {
    }

    /**
     * A response without a billing object is stored as refused, with no message.
     */
    static void update(Context context, JSONObject response) {
        JSONObject billing = response.optJSONObject("billing");
        if (billing == null) billing = new JSONObject();
        AutoReturnService.preferences(context).edit()
                .putBoolean("billingAllowed", billing.optBoolean("allowed", false))
                .putString("billingMessage", billing.optString("message", ""))
                .putLong("billingValidForMs", Math.max(0L, billing.optLong("validForMs", 0L)))
                .putLong("billingCheckedAt", System.currentTimeMillis())
                .commit();
    }

    /**
     * True while nothing is stored, so an unpaired TV still shows its pairing code.
     */
    static boolean canPlay(Context context) {
        SharedPreferences prefs = AutoReturnService.preferences(context);
        if (!prefs.contains("billingAllowed")) return true;
        long now = System.currentTimeMillis();
        long checkedAt = prefs.getLong("billingCheckedAt", 0L);
        return prefs.getBoolean("billingAllowed", false)
                && checkedAt <= now
                && now - checkedAt <= prefs.getLong("billingValidForMs", 0L);
    }

    static void clear(Context context) {
        AutoReturnService.preferences(context).edit()
                .remove("billingAllowed")
                .remove("billingMessage")
                .remove("billingValidForMs")
                .remove("billingCheckedAt")
                .commit();
    }
}
