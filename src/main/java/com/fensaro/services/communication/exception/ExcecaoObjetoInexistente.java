/*
 * Code-only error declared by a queue's first-message lookup and removal.
 */
package com.fensaro.services.communication.exception;

public class ExcecaoObjetoInexistente extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoObjetoInexistente(String codigo) {
		super(codigo);
	}
}
