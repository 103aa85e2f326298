package com.fensaro.services.communication.util.log;

/**
 * log da comunicacao, na saida padrao.
 */
public final class Logger {

	private Logger() {
	}

	public static void println(String texto) {
		System.out.println(texto);
	}

	public static void println(Throwable erro) {
		erro.printStackTrace(System.out);
	}
}
