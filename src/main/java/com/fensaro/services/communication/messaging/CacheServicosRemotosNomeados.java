package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;

import java.util.HashMap;

/**
 * Cache dos servicos remotos nomeados, por sentido (1 = sainte,
 * 2 = entrante). Guarda apenas servicos com host e identificador.
 */
public final class CacheServicosRemotosNomeados {

	/**
	 * [sentido - 1]
	 * Chave: host:id (ServicoNomeado.toStrServico())
	 * Valor: ServicoNomeado
	 */
	private static HashMap[] porServico = new HashMap[] {new HashMap(), new HashMap()};

	/**
	 * [sentido - 1]
	 * Chave: nome do servico
	 * Valor: ServicoNomeado
	 */
	private static HashMap[] porNome = new HashMap[] {new HashMap(), new HashMap()};

	private CacheServicosRemotosNomeados() {
	}

	public static synchronized void atualizar(ServicoNomeado servico, int sentido) {
		if (servico.getHost().getEndereco().equals("") ||
			servico.getIdentificadorServico().equals("")) {
			return;
		}
		porServico[sentido - 1].put(servico.toStrServico(), servico);
		porNome[sentido - 1].put(servico.getNomeServico(), servico);
	}

	public static void atualizar(ServicoNomeado[] servicos, int sentido) {
		for (int i = 0; i < servicos.length; i++) {
			atualizar(servicos[i], sentido);
		}
	}

	/**
	 * retorna o servico nomeado que o cache conhece pelo host e identificador
	 * do servico informado; qualquer outro servico retorna como foi dado.
	 */
	public static synchronized Servico promoverSvcParaSvcNom(Servico servico, int sentido) {
		if (servico == null || servico instanceof ServicoNomeado) {
			return servico;
		}
		Servico nomeado = (Servico)porServico[sentido - 1].get(servico.toString());
		return (nomeado != null) ? nomeado : servico;
	}

	/**
	 * retorna o servico nomeado (com host e identificador) de nome informado,
	 * ou null.
	 */
	public static synchronized ServicoNomeado obterSvcNomIdentNome(String nome, int sentido) {
		return (ServicoNomeado)porNome[sentido - 1].get(nome);
	}
}
