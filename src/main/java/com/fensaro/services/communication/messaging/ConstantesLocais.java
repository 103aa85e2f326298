package com.fensaro.services.communication.messaging;

/**
 * Constantes locais da comunicacao.
 */
interface ConstantesLocais {

	/**
	 * sentido das conexoes, das filas e do cache de servicos nomeados.
	 */
	int SENTIDO_SAINTE = 1;
	int SENTIDO_ENTRANTE = 2;
}
