package com.fensaro.services.communication.messaging;

/**
 * Pedido de conexao fixa. O sentido eh o do solicitante.
 */
final class MsgSolicConexaoPermanente extends Mensagem {

	private static final long serialVersionUID = 1L;

	private int sentido;

	private String identServicoOrigem;

	MsgSolicConexaoPermanente(int sentido, String identServicoOrigem) {
		this.sentido = sentido;
		this.identServicoOrigem = identServicoOrigem;
	}

	int getSentido() {
		return sentido;
	}
}
