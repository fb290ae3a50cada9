package com.st.vcbp.crypto;

import com.st.vcbp.DataUtil;

import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;

import javacardx.crypto.Cipher;

/**
 * Utility class for DES key check values and CVN based key derivations.
 */
public final class KeyDerivation {
    
    public static final short BYTE_LENGTH_DES3_2KEY = 16;
    
    private static DESKey derivationKey = (DESKey)KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_DESELECT, KeyBuilder.LENGTH_DES3_2KEY, false); 
    private static Cipher cipher = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
    private static MessageDigest digest = MessageDigest.getInstance(MessageDigest.ALG_SHA_256, false);
    
	/**
	 * Computes the KCV of the input DES key in output/outputOfs.
	 * 
	 * @param key The input DES key.
	 * @param output Byte array with enough space to hold 8 bytes of KCV at output[outputOfs]
	 * @param outputOfs The offset in output array.	
	 * @return The number of bytes written, or -1 on failure.
	 */
    public static short generateKcv(DESKey key, byte[] output, short outputOfs) {    	
    	return computeKcv(key, output, outputOfs);    	    	
    }
    
	/**
	 * @see generateKcv(DESKey key, byte[] output, short outputOfs)
	 */ 
    private static short computeKcv(DESKey key, byte[] output, short outputOfs) {
    	short kcvLen = -1;
    	try {
			byte[] tmp = new byte[8];
			cipher.init(key, Cipher.MODE_ENCRYPT);
			kcvLen = cipher.doFinal(tmp, (short)0, (short)tmp.length, output, outputOfs);
    	}catch(Exception e) {
    		// Ignored; -1 is returned
    	}
    	return kcvLen;
    }
    
    /**
	 * Key derivation using CVN 43 DES MasterKey Derivation.
	 * 
	 * @param k1B UDK left DES key	
	 * @param k2B UDK right DES key; only used when initialized
	 * @param pan20 Account number.
	 * @param panSeqNbr Account PAN sequence number.
	 * @param accountATC Account transaction counter.
	 * @param output Byte array receiving the derived key at output[outputOfs].
	 * @param outputOfs The offset in output array.
	 * @return The number of bytes of the derived key, or -1 on failure.
	 */
    public static short deriveCvn43Luk(DESKey k1B, DESKey k2B, String pan20, String panSeqNbr, String accountATC, byte[] output, short outputOfs) {
    	return computeCvn43Luk(k1B, k2B, pan20, panSeqNbr, accountATC, output, outputOfs);
    }
    
	/**
	 * @see deriveCvn43Luk(DESKey k1B, DESKey k2B, String pan20, String panSeqNbr, String accountATC, byte[] output, short outputOfs)
	 */
    private static short computeCvn43Luk(DESKey k1B, DESKey k2B, String pan20, String panSeqNbr, String accountATC, byte[] output, short outputOfs) {
    	short derivedKeyLen = -1;
    	try {
			byte[] tmp = DataUtil.stringToCompressedByteArray(new StringBuilder().append("1")
					.append(pan20)
					.append(panSeqNbr)
					.append(accountATC)
					.append("8")
					.append("0000000")
					.append("2")
					.append(pan20)
					.append(panSeqNbr)
					.append(accountATC)
					.append("8")
					.append("0000000").toString());	
			cipher.init(k1B, Cipher.MODE_ENCRYPT);
			derivedKeyLen = cipher.doFinal(tmp, (short)0, (short)tmp.length, output, outputOfs);
			if(k2B.isInitialized()) {
				cipher.init(k2B, Cipher.MODE_ENCRYPT);
				derivedKeyLen += cipher.doFinal(tmp, (short)0, (short)tmp.length, output, (short)(outputOfs + BYTE_LENGTH_DES3_2KEY));    			
			}
		} catch (Exception e) {
			// Ignored; the length computed so far (or -1) is returned
		}
    	return derivedKeyLen;
    }

    /**
     * CVN18 session key derivation.
     * @param k1BKey The first DES part of the derivation key
     * @param k2BKey The second DES part of the derivation key; only used when initialized
     * @param atc2byte Transaction counter (2 bytes)
     * @param output output array to put session key in
     * @param outputOfs offset in output array
     * @return The number of bytes of the derived session key, or -1 on failure.
     */
    public static short deriveCvn18SessionKey(DESKey k1BKey, 
            DESKey k2BKey, short atc2byte, byte[] output, short outputOfs) {
        return computeCvn18SessionKey(k1BKey, k2BKey, atc2byte, output, outputOfs);        
    }
    
    /**
     * @see deriveCvn18SessionKey(DESKey k1BKey, DESKey k2BKey, short atc2byte, byte[] output, short outputOfs)
     */
    private static short computeCvn18SessionKey(DESKey k1BKey, DESKey k2BKey, short atc2byte, byte[] output, short outputOfs) {
        short derivedKeyLen = -1;
        try {
            byte[] tmp = DataUtil.stringToCompressedByteArray(new StringBuilder()
                    .append(String.format("%04X", atc2byte))
                    .append("F00000000000")
                    .append(String.format("%04X", atc2byte))
                    .append("0F0000000000")
                    .toString());
            cipher.init(k1BKey, Cipher.MODE_ENCRYPT);
            derivedKeyLen = cipher.doFinal(tmp, (short) 0, (short) tmp.length, output, outputOfs);
            if (k2BKey.isInitialized()) {
                cipher.init(k2BKey, Cipher.MODE_ENCRYPT);
                derivedKeyLen += cipher.doFinal(tmp, (short) 0, (short) tmp.length,
                        output, (short) (outputOfs + BYTE_LENGTH_DES3_2KEY));
            }
        } catch (Exception e) {
            // Ignored; the length computed so far (or -1) is returned
        }
        return derivedKeyLen;
    }
    
    /**
	 * CVN 10 key encryption: the SHA-256 digest of the derivation data is used as a
	 * 2-key 3DES key to encrypt the raw key bytes of k1B and, if initialized, k2B.
	 * 
	 * @param k1B UDK left DES key	
	 * @param k2B UDK right DES key; only used when initialized
	 * @param pan20 Account number.
	 * @param panSeqNbr Account PAN sequence number.
	 * @param accountATC Account transaction counter.
	 * @param output Byte array receiving the digest and then the encrypted keys at output[outputOfs].
	 * @param outputOfs The offset in output array.
	 * @return The number of bytes of the encrypted keys, or -1 on failure.
	 */
    public static short encCvn10Key(DESKey k1B, DESKey k2B, String pan20, String panSeqNbr, String accountATC, byte[] output, short outputOfs) {
    	return computeCvn10Key(k1B, k2B, pan20, panSeqNbr, accountATC, output, outputOfs);
    }
    
    private static short computeCvn10Key(DESKey k1B, DESKey k2B, String pan20, String panSeqNbr, String accountATC, byte[] output, short outputOfs) {
    	short derivedKeyLen = -1;
    	try {
    		byte[] tmp = DataUtil.stringToCompressedByteArray(new StringBuilder().append("1")
					.append(pan20)
					.append(panSeqNbr)
					.append(accountATC)
					.append("8")
					.append("0000000")
					.append("2")
					.append(pan20)
					.append(panSeqNbr)
					.append(accountATC)
					.append("8")
					.append("0000000").toString());
    		digest.reset();
    		digest.doFinal(tmp, (short)0, (short)tmp.length, output, outputOfs);
    		
    		derivationKey.setKey(output, outputOfs);
    		cipher.init(derivationKey, Cipher.MODE_ENCRYPT);
    		// The raw key bytes overwrite the start of tmp and are encrypted in place of the derivation data
    		short realKeyLen = k1B.getKey(tmp, (short)0);
    		derivedKeyLen = cipher.doFinal(tmp, (short)0, realKeyLen, output, outputOfs);
    		
    		if(k2B.isInitialized()) {
    			cipher.init(derivationKey, Cipher.MODE_ENCRYPT);
        		realKeyLen = k2B.getKey(tmp, (short)0);
        		derivedKeyLen += cipher.doFinal(tmp, (short)0, realKeyLen, output, (short)(outputOfs + BYTE_LENGTH_DES3_2KEY));    			
    		}    		
    	}catch(Exception e) {
    		// Ignored; the length computed so far (or -1) is returned
    	}
    	return derivedKeyLen;
    }
}
