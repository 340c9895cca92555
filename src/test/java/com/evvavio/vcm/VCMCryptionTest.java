/*
 * Checks that VCMCryption.decrypt undoes encrypt on the UTF-8 bytes of its output, and that it
 * returns null for input without the encrypted prefix.
 */
package com.evvavio.vcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCMCryptionTest {

    @Test
    public void encryptedBodyDecryptsBackAsVCMSocketReadsIt() {
        String body = "<VCMTable><Row Name=\"lobby\"/></VCMTable>";
        String wire = VCMCryption.encrypt(body, 0);
        assertTrue(wire.startsWith(VCMCryption.ENCRYPT_B64_V0));
        byte[] bytes = wire.getBytes(StandardCharsets.UTF_8);
        assertEquals(body, new String(VCMCryption.decrypt(bytes, bytes.length), StandardCharsets.UTF_8));
    }

    @Test
    public void bodyWithoutPrefixIsRefused() {
        byte[] plain = "PLAIN01 not encrypted".getBytes(StandardCharsets.UTF_8);
        // A body that does not start with the encrypted prefix gives null rather than the input
        // bytes.
        assertNull(VCMCryption.decrypt(plain, plain.length));
    }
}
