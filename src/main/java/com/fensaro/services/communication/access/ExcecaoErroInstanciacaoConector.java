/*
 * Code-only error that GerenciadorDeAcesso.getInstanciaConector throws, with COM006, for any
 * access type other than TCPIP.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoErroInstanciacaoConector extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoErroInstanciacaoConector(String codigo) {
		super(codigo);
	}
}
