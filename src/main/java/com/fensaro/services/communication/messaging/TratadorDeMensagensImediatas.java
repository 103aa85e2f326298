package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;

/**
 * Trata uma mensagem sincrona no momento do recebimento. O retorno eh a
 * resposta enviada ao remetente.
 */
public interface TratadorDeMensagensImediatas {

	Mensagem tratarMensagem(Servico origem, Mensagem msg);
}
