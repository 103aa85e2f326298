package com.fensaro.services.communication.messaging;

import java.io.Serializable;

/**
 * Base de toda mensagem trocada entre servicos. As aplicacoes estendem esta
 * classe.
 */
public class Mensagem implements Serializable {

	private static final long serialVersionUID = 1L;
}
