package com.fensaro.services.communication.util;

import java.io.FileOutputStream;
import java.io.IOException;

public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * descarrega o fluxo e forca a gravacao dos dados no disco.
	 */
	public static void persistData(FileOutputStream fos) throws IOException {
		fos.flush();
		fos.getFD().sync();
	}
}
