/*
 * Communication exception subtype that adds no state and only forwards an error code, and
 * optionally its cause, to ExcecaoComunicacao.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoErroAcessoFila extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoErroAcessoFila(String codigo) {
		super(codigo);
	}

	public ExcecaoErroAcessoFila(String codigo, Throwable causa) {
		super(codigo, causa);
	}
}
