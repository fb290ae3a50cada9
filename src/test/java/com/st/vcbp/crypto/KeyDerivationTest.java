/*
 * Checks KeyDerivation against reference values that the test computes itself, using the JDK's
 * DESede in ECB mode without padding and the JDK's SHA-256. Each test builds Java Card DES keys
 * from fixed 16-byte values and calls one derivation into a caller-supplied buffer at an offset.
 * It then asserts both the returned length and the exact buffer contents. Because the buffer
 * contents are checked, bytes the method must leave alone are checked as well.
 */
package com.st.vcbp.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import javacard.security.DESKey;
import javacard.security.KeyBuilder;

import org.junit.Test;

/**
 * Tests of KeyDerivation; expected values come from the JDK's own DESede and SHA-256.
 */
public class KeyDerivationTest {
    
    private static final byte[] K1 = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] K2 = hex("00112233445566778899AABBCCDDEEFF");
    
    /** Data packed from pan20 "5413", panSeqNbr "1" and accountATC "07". */
    private static final byte[] CVN43_DATA = hex("15413107800000002541310780000000");
    
    @Test
    public void generateKcvEncryptsZeroBlock() {
        byte[] output = new byte[8];
        assertEquals(8, KeyDerivation.generateKcv(desKey(K1), output, (short)0));
        assertArrayEquals(hex("08D7B4FB629D0885"), output);
    }
    
    @Test
    public void deriveCvn43LukEncryptsDataUnderBothKeys() throws Exception {
        byte[] output = new byte[32];
        // The expected 32 bytes are the same derivation data encrypted once under K1 and once
        // under K2, in that order.
        assertEquals(32, KeyDerivation.deriveCvn43Luk(desKey(K1), desKey(K2), "5413", "1", "07", output, (short)0));
        assertArrayEquals(concat(des3(K1, CVN43_DATA), des3(K2, CVN43_DATA)), output);
    }
    
    @Test
    public void deriveCvn18SessionKeyEncryptsAtcData() throws Exception {
        // For ATC 0xAB12 the two 8-byte blocks are the ATC followed by F0, and the ATC followed by
        // 0F, each padded with zeros.
        byte[] data = hex("AB12F00000000000AB120F0000000000");
        byte[] output = new byte[34];
        // Writing at offset 2 into a 34-byte buffer returns 32, and the expected value's two
        // leading zero bytes confirm the first two bytes stay untouched.
        assertEquals(32, KeyDerivation.deriveCvn18SessionKey(desKey(K1), desKey(K2), (short)0xAB12, output, (short)2));
        assertArrayEquals(concat(new byte[2], des3(K1, data), des3(K2, data)), output);
    }
    
    @Test
    public void encCvn10KeyEncryptsKeysUnderDigestKey() throws Exception {
        // The digest key is the first 16 bytes of the SHA-256 of the packed data, and both input
        // keys are expected encrypted under it.
        byte[] digestKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(CVN43_DATA), 16);
        byte[] output = new byte[32];
        assertEquals(32, KeyDerivation.encCvn10Key(desKey(K1), desKey(K2), "5413", "1", "07", output, (short)0));
        assertArrayEquals(concat(des3(digestKey, K1), des3(digestKey, K2)), output);
    }
    
    @Test
    public void errorPaths() throws Exception {
        DESKey uninitialized = (DESKey)KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
        assertEquals(-1, KeyDerivation.generateKcv(uninitialized, new byte[8], (short)0));
        
        byte[] output = new byte[32];
        // With the second key uninitialized, only the first 16 bytes are written and 16 is
        // returned; for ATC 1 the blocks are 0001F0 and 00010F, each zero-padded.
        assertEquals(16, KeyDerivation.deriveCvn18SessionKey(desKey(K1), uninitialized, (short)1, output, (short)0));
        assertArrayEquals(concat(des3(K1, hex("0001F0000000000000010F0000000000")), new byte[16]), output);
        
        // "54130" makes 17 bytes of derivation data, not a multiple of the DES block
        assertEquals(-1, KeyDerivation.deriveCvn43Luk(desKey(K1), desKey(K2), "54130", "1", "07", new byte[64], (short)0));
    }
    
    private static DESKey desKey(byte[] value) {
        DESKey key = (DESKey)KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
        key.setKey(value, (short)0);
        return key;
    }
    
    /** 2-key 3DES ECB encryption with the JDK's DESede (K1 K2 K1). */
    private static byte[] des3(byte[] key16, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // JDK DESede needs a 24-byte key, so the first 8 bytes are appended to the 16-byte key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key16, Arrays.copyOf(key16, 8)), "DESede"));
        return cipher.doFinal(data);
    }
    
    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int start = all.length;
            // Each part is appended by growing the array to the new total length and copying the
            // part in at the old end.
            all = Arrays.copyOf(all, start + part.length);
            System.arraycopy(part, 0, all, start, part.length);
        }
        return all;
    }
    
    private static byte[] hex(String digits) {
        return HexFormat.of().parseHex(digits);
    }
}
