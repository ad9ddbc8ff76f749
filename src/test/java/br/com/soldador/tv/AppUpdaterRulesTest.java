/*
 * Checks AppUpdater's release rules. A base release with version code 22, a path whose name
 * carries its version, a 64-digit lowercase digest and a 1000-byte size passes validateRelease,
 * and each refused case changes one field and must give the shared message. The second test checks
 * that signer arrays compare regardless of order and that hex writes two lowercase digits per
 * byte.
 */
package br.com.soldador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.Signature;
import java.io.IOException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The checks AppUpdater makes on a release before and after its download. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private JSONObject release() throws Exception {
        // hex of 32 zero bytes gives 64 '0' characters, a well-formed digest.
        return new JSONObject().put("packageName", "br.com.soldador.tv").put("versionCode", 22).put("version", "1.1.19")
                .put("path", "/downloads/telix-1.1.19.apk").put("sha256", AppUpdater.hex(new byte[32])).put("size", 1000);
    }

    private void refused(JSONObject release) {
        IOException refused = assertThrows(IOException.class, () -> AppUpdater.validateRelease(app, release));
        assertEquals("A versão de atualização é inválida ou já está instalada.", refused.getMessage());
    }

    @Test
    public void releaseMustBeWellFormedAndNewerThanTheInstalledVersion() throws Exception {
        // Passing here shows the installed version code is below 22.
        AppUpdater.validateRelease(app, release());
        assertTrue(assertThrows(IOException.class, () -> AppUpdater.validateRelease(app, null)).getMessage().startsWith("A versão solicitada não está mais disponível"));
        // Refused in turn: version 21, a path naming another version, an uppercase digest, a size
        // one byte past 50 MiB, and another package.
        refused(release().put("versionCode", 21));
        refused(release().put("path", "/downloads/telix-1.1.20.apk"));
        refused(release().put("sha256", AppUpdater.hex(new byte[32]).replace('0', 'A')));
        refused(release().put("size", 50L * 1024 * 1024 + 1));
        refused(release().put("packageName", "br.com.outro"));
    }

    @Test
    public void signersMatchAsSetsAndHexIsTwoLowercaseDigitsPerByte() {
        Signature first = new Signature(new byte[] {1, 2}), second = new Signature(new byte[] {3, 4});
        assertTrue(AppUpdater.sameSignatures(new Signature[] {first, second}, new Signature[] {second, first}));
        assertFalse(AppUpdater.sameSignatures(new Signature[] {first, second}, new Signature[] {first}));
        assertFalse(AppUpdater.sameSignatures(null, new Signature[] {first}));
        // -1 becomes "ff", so bytes are read unsigned.
        assertEquals("ff000a", AppUpdater.hex(new byte[] {-1, 0, 10}));
    }
}
