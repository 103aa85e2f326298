/*
 * Code-only error that TratadorDeConexoesDeEntrada.getThreadConexaoEntrada may throw instead of
 * returning a thread for an accepted connection.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoNenhumaThreadDisponivel extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoNenhumaThreadDisponivel(String codigo) {
		super(codigo);
	}
}
