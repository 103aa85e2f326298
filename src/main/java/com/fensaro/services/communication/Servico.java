package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;

/**
 * Servico de rede, identificado pelo host e pelo identificador do servico
 * (no TCP/IP, a porta). A representacao textual (host:id) eh a chave do
 * servico nos cadastros de conexoes.
 */
public class Servico implements Serializable {

	private static final long serialVersionUID = 1L;

	private Host host;

	private String idServico;

	/**
	 * construtor da classe.
	 * @param host host do servico.
	 * @param idServico identificador do servico (pode estar em branco).
	 * @throws ExcecaoParametroInvalido se algum parametro for nulo.
	 */
	public Servico(Host host, String idServico) throws ExcecaoParametroInvalido {
		if (host == null || idServico == null) {
			throw new ExcecaoParametroInvalido("COM009");
		}
		this.host = host;
		this.idServico = idServico;
	}

	public Host getHost() {
		return host;
	}

	public String getIdentificadorServico() {
		return idServico;
	}

	public String toString() {
		return host + ":" + idServico;
	}

	/**
	 * retorna a representacao do servico para o log.
	 */
	public String toStrLog() {
		return "'" + toString() + "'";
	}
}
