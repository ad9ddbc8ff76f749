/*
 * A SignageServer whose billing answer always allows playback.
 */
package br.com.soldador.tv;

import org.json.JSONObject;
import standin.SignageServer;

/** The stand-in answering paid, for tests only. */
class PaidSignageServer extends SignageServer {
    /**
     * One day; a test can shorten it before start.
     */
    long validForMs = 86_400_000L;

    @Override protected JSONObject billing(Device device) throws Exception {
        return new JSONObject().put("allowed", true).put("message", "").put("validForMs", validForMs);
    }
}
