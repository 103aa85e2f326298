package com.fensaro.services.communication.messaging;

/**
 * Valores do no' local, definidos por ControladorDeMensagens.iniciar().
 */
final class MessagingConstants {

	static String identServicoLocal = null;

	static int timeoutMsgSincrona = 0;

	static String autenticacao = null;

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

	/**
	 * retorna o texto de autenticacao enviado no cabecalho das mensagens e
	 * exigido no das recebidas.
	 */
	static String getAutenticacao() {
		return autenticacao;
	}
}
