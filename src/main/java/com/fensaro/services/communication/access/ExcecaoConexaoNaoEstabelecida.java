/*
 * Thrown with COM003 when a TCP/IP connector's socket is null or closed, or fails to close.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoConexaoNaoEstabelecida extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoConexaoNaoEstabelecida(String codigo) {
		super(codigo);
	}
}
