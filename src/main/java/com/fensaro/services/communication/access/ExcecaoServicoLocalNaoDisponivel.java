/*
 * Code-only communication error; as with its siblings, its message is just the code passed in.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.exception.ExcecaoComunicacao;

public class ExcecaoServicoLocalNaoDisponivel extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoServicoLocalNaoDisponivel(String codigo) {
		super(codigo);
	}
}
