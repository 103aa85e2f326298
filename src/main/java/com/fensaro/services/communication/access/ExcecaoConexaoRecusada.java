/*
 * Raised when opening a connection fails; ConectorTCPIP uses the cause form, wrapping an invalid
 * port, refusal or timeout as COM002.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoConexaoRecusada extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoConexaoRecusada(String codigo) {
		super(codigo);
	}

	public ExcecaoConexaoRecusada(String codigo, Throwable causa) {
		super(codigo, causa);
	}
}
