package com.fensaro.services.communication.util;

public final class ByteUtil {

	private ByteUtil() {
	}

	/**
	 * converte um long em 8 bytes, o mais significativo primeiro.
	 */
	public static byte[] longToByteArray(long valor) {
		byte[] ret = new byte[8];
		for (int i = 7; i >= 0; i--) {
			ret[i] = (byte)valor;
			valor >>>= 8;
		}
		return ret;
	}

	/**
	 * converte 8 bytes, o mais significativo primeiro, em um long.
	 */
	public static long byteArrayToLong(byte[] bytes) {
		long ret = 0;
		for (int i = 0; i < 8; i++) {
			ret = (ret << 8) | (bytes[i] & 0xFF);
		}
		return ret;
	}
}
