package com.fensaro.services.communication.messaging;

/**
 * Constantes do protocolo de mensagens.
 */
interface ConstMessaging {

	String VERSAO_MSG = "1.0";

	String FORMATO_ENVIO = "JavaObject";

	/**
	 * subsistema de origem de um servico sem nome.
	 */
	String SUBSISTEMA_PADRAO = "CSI";

	int MSG_SINCRONA = 1;
	int MSG_ASSINCRONA = 2;
	int MSG_PRIORITARIA = 3;
}
