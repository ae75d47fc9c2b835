/*
 * Robolectric tests that build a Probe on the test application after registering a new in-memory
 * AndroidKeyStore provider, then check that secrets land on disk sealed behind a header, that
 * plain preferences move into files, that Vault rejects tampering, wrong keys and bad headers, and
 * that StudyPlan keeps the newer entry per id.
 */
package app.lanvotia.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    Probe probe;

    @Before
    public void setUp() {
        // Registered before Probe is built, so each test starts with a new provider and an empty
        // key map.
        Keystore.register();
        probe = new Probe(RuntimeEnvironment.getApplication());
    }

    @Test
    public void encryptsStoredValuesAndMovesPlainPreferences() throws Exception {
        probe.writeSecret("pair", "10.0.0.5 secret-code");
        assertEquals("10.0.0.5 secret-code", probe.secret("pair", ""));
        byte[] disk = Files.readAllBytes(new File(probe.getFilesDir(), "pair").toPath());
        assertEquals("WQ4\n", new String(disk, 0, 4, StandardCharsets.UTF_8));
        // ISO-8859-1 maps every byte to one char, so the plaintext can't slip past contains inside
        // bytes that are invalid UTF-8.
        assertFalse(new String(disk, StandardCharsets.ISO_8859_1).contains("secret-code"));
        // A value left in plain preferences must come back through secret, then be gone from pref
        // and stored as its own file.
        probe.pref.edit().putString("last", "2026-01-01").commit();
        assertEquals("2026-01-01", probe.secret("last", ""));
        assertFalse(probe.pref.contains("last"));
        assertTrue(new File(probe.getFilesDir(), "last").exists());
    }

    @Test
    public void vaultRefusesChangedBytesWrongKeyAndBadHeader() throws Exception {
        byte[] sealed = Vault.encrypt("hello", Vault.key());
        assertEquals("hello", Vault.decrypt(sealed, Vault.key()));
        byte[] changed = sealed.clone();
        // Flipping one bit of the sealed bytes must make decrypt throw rather than return altered
        // text.
        changed[changed.length - 1] ^= 1;
        assertThrows(Exception.class, () -> Vault.decrypt(changed, Vault.key()));
        assertThrows(Exception.class, () -> Vault.decrypt(sealed, new SecretKeySpec(new byte[32], "AES")));
        byte[] header = sealed.clone();
        header[2] = '3';
        assertThrows(Exception.class, () -> Vault.decrypt(header, Vault.key()));
        // A backup sealed with password "a" must not restore with "b".
        assertThrows(Exception.class, () -> Vault.restore(Vault.backup("{}", "a".toCharArray()), "b".toCharArray()));
    }

    @Test
    public void studyPlanKeepsTheNewerEntryOfEachId() throws Exception {
        probe.writeSecret("plan", "{\"a\":{\"updated\":5,\"t\":\"phone\"},\"b\":{\"updated\":5,\"t\":\"phone\"}}");
        // A null incoming plan must not throw or drop the stored entries.
        StudyPlan.merge(probe, null);
        // Entry a has 9 against 5, so pc wins; b has 1 against 5, so phone stays; c exists only
        // here, so it is added, giving "pc phone pc".
        StudyPlan.merge(probe, new JSONObject("{\"a\":{\"updated\":9,\"t\":\"pc\"},\"b\":{\"updated\":1,\"t\":\"pc\"},"
                + "\"c\":{\"updated\":1,\"t\":\"pc\"}}"));
        JSONObject plan = StudyPlan.read(probe);
        assertEquals("pc phone pc", plan.getJSONObject("a").getString("t") + " " + plan.getJSONObject("b").getString("t")
                + " " + plan.getJSONObject("c").getString("t"));
    }
}
