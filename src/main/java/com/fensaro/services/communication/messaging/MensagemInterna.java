package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.access.Conector;

/**
 * Mensagem de controle recebida, junto com o conector pelo qual chegou,
 * para o tratamento interno do no'.
 */
final class MensagemInterna extends Mensagem {

	private static final long serialVersionUID = 1L;

	private Mensagem mensagem;

	private transient Conector conector;

	MensagemInterna(Mensagem mensagem, Conector conector) {
		this.mensagem = mensagem;
		this.conector = conector;
	}

	Mensagem getMensagem() {
		return mensagem;
	}

	Conector getConector() {
		return conector;
	}
}
