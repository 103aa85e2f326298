/*
 * Bad-argument error; constructors here raise it with COM009 for null fields.
 */
package com.fensaro.services.communication.exception;

public class ExcecaoParametroInvalido extends ExcecaoComunicacao {

	private static final long serialVersionUID = 1L;

	public ExcecaoParametroInvalido(String codigo) {
		super(codigo);
	}
}
