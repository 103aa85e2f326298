/*
 * Declared by Conector.getServicoRemoto; the TCP/IP connector returns its stored service without
 * raising it.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoServicoNaoDefinido extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoServicoNaoDefinido(String codigo) {
		super(codigo);
	}
}
