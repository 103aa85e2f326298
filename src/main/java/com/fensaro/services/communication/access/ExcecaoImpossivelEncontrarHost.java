/*
 * Puts the unresolved host in the message, which reads as code, colon, host; ConectorTCPIP passes
 * COM032.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoImpossivelEncontrarHost extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoImpossivelEncontrarHost(String codigo, String host, Throwable causa) {
		super(codigo, host, causa);
	}
}
