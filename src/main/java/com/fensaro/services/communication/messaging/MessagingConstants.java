package com.fensaro.services.communication.messaging;

/**
 * Valores do no' local, definidos por ControladorDeMensagens.iniciar().
 */
final class MessagingConstants {

	static String identServicoLocal = null;

	static int timeoutMsgSincrona = 0;

	private MessagingConstants() {
	}

	/**
	 * retorna o identificador do servico local (no TCP/IP, a porta).
	 */
	static String getIdentServicoLocal() {
		return identServicoLocal;
	}

	/**
	 * retorna o timeout de resposta de uma mensagem sincrona, em milissegundos.
	 */
	static int getTimeoutMsgSincrona() {
		return timeoutMsgSincrona;
	}
}
