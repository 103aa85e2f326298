package com.fensaro.services.communication.exception;

/**
 * Excecao base da comunicacao. Carrega o codigo do erro (ex.: "COM009").
 */
public class ExcecaoComunicacao extends Exception {

	private static final long serialVersionUID = 1L;

	private String codigo;

	public ExcecaoComunicacao(String codigo) {
		this(codigo, null, null);
	}

	public ExcecaoComunicacao(String codigo, Throwable causa) {
		this(codigo, null, causa);
	}

	/**
	 * @param codigo codigo do erro.
	 * @param parametro texto que complementa o codigo na mensagem.
	 * @param causa excecao de origem.
	 */
	public ExcecaoComunicacao(String codigo, String parametro, Throwable causa) {
		super(parametro == null ? codigo : codigo + ": " + parametro, causa);
		this.codigo = codigo;
	}

	public String getCodigo() {
		return codigo;
	}
}
