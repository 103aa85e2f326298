package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

/**
 * Servico com um nome logico. Um servico nomeado eh chaveado pelo seu nome.
 */
public class ServicoNomeado extends Servico {

	private static final long serialVersionUID = 1L;

	private String nomeServico;

	/**
	 * construtor da classe.
	 * @param host host do servico.
	 * @param idServico identificador do servico.
	 * @param nomeServico nome logico do servico.
	 * @throws ExcecaoParametroInvalido se algum parametro for nulo.
	 */
	public ServicoNomeado(Host host, String idServico, String nomeServico)
		throws ExcecaoParametroInvalido {
		super(host, idServico);
		if (nomeServico == null) {
			throw new ExcecaoParametroInvalido("COM009");
		}
		this.nomeServico = nomeServico;
	}

	public String getNomeServico() {
		return nomeServico;
	}

	public String toString() {
		return nomeServico;
	}

	/**
	 * retorna host e identificador, como Servico.toString().
	 */
	public String toStrServico() {
		return super.toString();
	}

	public String toStrLog() {
		return "'" + nomeServico + "' (" + toStrServico() + ")";
	}
}
