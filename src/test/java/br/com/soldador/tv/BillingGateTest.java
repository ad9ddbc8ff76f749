/*
 * Walks BillingGate through one preferences file in order, each step building on the state the
 * previous one left: nothing stored plays, an allowed answer plays, a refused answer and an answer
 * without billing block, an expired or future check time blocks, and clear lets it play again.
 */
package br.com.soldador.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingGateTest {

    /**
     * The message is filled only for a refused answer; canPlay never reads it.
     */
    private static JSONObject response(boolean allowed, long validForMs) throws Exception {
        return new JSONObject().put("billing", new JSONObject()
                .put("allowed", allowed).put("message", allowed ? "" : "Plano vencido.").put("validForMs", validForMs));
    }

    @Test
    public void authorizationHoldsOnlyWhileAllowedAndValid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue("nothing stored yet", BillingGate.canPlay(context));
        BillingGate.update(context, response(true, 60_000L));
        assertTrue(BillingGate.canPlay(context));
        BillingGate.update(context, response(false, 60_000L));
        assertFalse(BillingGate.canPlay(context));
        BillingGate.update(context, new JSONObject());
        assertFalse("a paired answer without billing is refused", BillingGate.canPlay(context));
        BillingGate.update(context, response(true, 60_000L));
        // Moving the check 61 s back makes now - checkedAt about 61,000, past the 60,000 allowed.
        AutoReturnService.preferences(context).edit()
                .putLong("billingCheckedAt", System.currentTimeMillis() - 61_000L).commit();
        assertFalse("validity ran out", BillingGate.canPlay(context));
        // A check time an hour ahead means the clock was set back, which counts as expired.
        AutoReturnService.preferences(context).edit()
                .putLong("billingCheckedAt", System.currentTimeMillis() + 3_600_000L).commit();
        assertFalse("clock set back", BillingGate.canPlay(context));
        BillingGate.clear(context);
        assertTrue(BillingGate.canPlay(context));
    }
}
