package com.fensaro.services.communication.messaging;

/**
 * Mensagem que se identifica por uma chave: a fila sabe dizer se uma mensagem
 * da mesma classe e chave esta' pendente.
 */
public interface MensagemIdentificada {

	String getChave();
}
