package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.util.LinkedList;

/**
 * Repositorio em memoria das mensagens prioritarias recebidas, da mais
 * antiga para a mais nova.
 */
final class RepositorioDeMensagens {

	private LinkedList mensagens = new LinkedList();

	private long ultimoId = 0;

	synchronized void adicionarMensagem(Servico origem, Mensagem msg) {
		mensagens.addLast(new MensagemFila(origem, msg, ++ultimoId));
	}

	/**
	 * retira a mensagem mais antiga, ou retorna null se nao houver.
	 */
	synchronized MensagemFila retirarMensagem() {
		return mensagens.isEmpty() ? null : (MensagemFila)mensagens.removeFirst();
	}
}
