/*
 * Wraps a failure to build a server; the code is always COM010, and only the cause varies.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoErroInstanciacaoServidor extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoErroInstanciacaoServidor(Throwable causa) {
		super("COM010", causa);
	}
}
