package com.fensaro.services.communication.messaging;

import java.util.HashMap;

/**
 * Classes de mensagens sincronas que sao tratadas como nao imediatas: o
 * remetente recebe de imediato a resposta padrao e a mensagem segue pela fila
 * de entrada para o seu tratador.
 */
public final class ListaTratamentoNaoImediatoMsgImediatas {

	/**
	 * Chave: Class (classe da mensagem)
	 * Valor: TratadorDeMensagensNaoImediatas
	 */
	private HashMap tratadores = new HashMap();

	/**
	 * Chave: Class (classe da mensagem)
	 * Valor: Mensagem (resposta padrao)
	 */
	private HashMap respostasPadrao = new HashMap();

	ListaTratamentoNaoImediatoMsgImediatas() {
	}

	/**
	 * inclui uma classe de mensagem a ser tratada como nao imediata.
	 * @param classeMsg classe da mensagem.
	 * @param tratador tratador da mensagem.
	 * @param respostaPadrao resposta enviada de imediato ao remetente.
	 */
	public synchronized void incluirTratamento(Class classeMsg,
		TratadorDeMensagensNaoImediatas tratador, Mensagem respostaPadrao) {
		tratadores.put(classeMsg, tratador);
		respostasPadrao.put(classeMsg, respostaPadrao);
	}

	synchronized TratadorDeMensagensNaoImediatas obterTratadorMsg(Class classeMsg) {
		return (TratadorDeMensagensNaoImediatas)tratadores.get(classeMsg);
	}

	synchronized Mensagem obterRespostaPadraoMsg(Class classeMsg) {
		return (Mensagem)respostasPadrao.get(classeMsg);
	}
}
