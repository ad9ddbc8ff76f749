/*
 * Builds cache keys and change signatures for media file entries described as JSON objects.
 */
package br.com.soldador.tv;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaCache {

    /**
     * The id must be exactly 36 characters of lowercase hex digits or hyphens, and the revision
     * (default 1) must lie in 1..1,000,000,000, otherwise this throws. A missing id becomes an
     * empty string, which fails the pattern.
     */
    static String key(JSONObject file) {
        String id = file.optString("id");
        long revision = file.optLong("revision", 1L);
        if (!id.matches("[a-f0-9-]{36}") || revision < 1L || revision > 1_000_000_000L) {
            throw new IllegalArgumentException("Versão de arquivo inválida.");
        }
        // Revision 1 keeps the bare id, so existing keys stay the same; revision 3 gives id +
        // "-r3".
        return id + (revision > 1L ? "-r" + revision : "");
    }

    /**
     * Entries that are not objects are skipped. Two lists give equal strings only when every
     * listed field matches, in the same order.
     */
    static String signature(JSONArray files) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < files.length(); index += 1) {
            JSONObject file = files.optJSONObject(index);
            if (file == null) {
                continue;
            }
            JSONArray identity = new JSONArray();
            identity.put(file.optString("id"))
                    .put(file.optLong("revision", 1L))
                    .put(file.optString("mime"))
                    .put(file.optLong("size"))
                    .put(String.valueOf(file.optDouble("duration", 10)))
                    .put(file.optString("url"));
            result.put(identity);
        }
        return result.toString();
    }
}
