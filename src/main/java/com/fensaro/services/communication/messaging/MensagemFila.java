package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

import java.io.Serializable;

/**
 * Mensagem guardada em fila (ou no repositorio de prioridades) junto com o
 * servico remoto ao qual se refere.
 */
public class MensagemFila implements Serializable {

	private static final long serialVersionUID = 1L;

	private Servico servico;

	private Mensagem mensagem;

	private long idMsg;

	MensagemFila(Servico servico, Mensagem mensagem, long idMsg) {
		this.servico = servico;
		this.mensagem = mensagem;
		this.idMsg = idMsg;
	}

	public Mensagem getMensagem() {
		return mensagem;
	}

	public Servico getServico() {
		return servico;
	}
}
