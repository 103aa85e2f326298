/*
 * Checked communication error holding only a code; ConectorTCPIP.abreConexao throws it with COM004
 * while its socket is open.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoConexaoJaEstabelecida extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoConexaoJaEstabelecida(String codigo) {
		super(codigo);
	}
}
