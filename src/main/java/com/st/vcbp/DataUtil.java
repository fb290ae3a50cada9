package com.st.vcbp;

/**
 * Utility class for converting derivation data.
 */
public final class DataUtil {
    
	/**
	 * Packs a string of hex digits two digits to a byte, the first digit in the high nibble
	 * (compressed numeric), e.g. "1A2B" gives 1A 2B.
	 * 
	 * @param data The hex digits, an even number of them.
	 * @return The packed bytes.
	 */
    public static byte[] stringToCompressedByteArray(String data) {
    	byte[] packed = new byte[data.length() / 2];
    	for (int i = 0; i < packed.length; i++) {
    		packed[i] = (byte)Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
    	}
    	return packed;
    }
}
