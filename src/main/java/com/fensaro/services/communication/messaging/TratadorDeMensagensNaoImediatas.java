package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

/**
 * Trata uma mensagem retirada da fila de entrada. Uma excecao deixa a
 * mensagem na fila, para ser tratada de novo depois.
 */
public interface TratadorDeMensagensNaoImediatas {

	void tratarMensagem(Servico origem, Mensagem msg);
}
