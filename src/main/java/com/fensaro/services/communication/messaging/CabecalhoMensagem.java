/*
 * Serializable header sent ahead of each message, recording the shared authentication text, the
 * sender's service identifier, its subsystem name, the wire format and the message kind.
 */
package com.fensaro.services.communication.messaging;

import java.io.Serializable;

/**
 * Cabecalho enviado antes de cada mensagem.
 */
final class CabecalhoMensagem implements Serializable, ConstMessaging {

	private static final long serialVersionUID = 1L;

	private String autenticacao = MessagingConstants.getAutenticacao();

	private String idServicoOrigem;

	private String subsistemaOrigem;

	private String formatoEnvio = FORMATO_ENVIO;

	private int tipoMsg;

	/**
	 * @param tipoMsg 1 = sincrona, 2 = assincrona, 3 = assincrona prioritaria
	 */
	CabecalhoMensagem(int tipoMsg) {
		this.tipoMsg = tipoMsg;
		idServicoOrigem = MessagingConstants.getIdentServicoLocal();
		// Needs ControladorDeMensagens.iniciar to have run first, since before that the manager is
		// null and this call throws.
		String nome = ControladorDeMensagens.getGerenciadorDeConexoes().getNomeSvcLocal();
		// A null or empty local name falls back to SUBSISTEMA_PADRAO, so a node started without a
		// name reports CSI.
		subsistemaOrigem = (nome == null || nome.equals("")) ? SUBSISTEMA_PADRAO : nome;
	}

	String getAutenticacao() {
		return autenticacao;
	}

	String getIdServicoOrigem() {
		return idServicoOrigem;
	}

	String getSubsistemaOrigem() {
		return subsistemaOrigem;
	}

	String getFormatoEnvio() {
		return formatoEnvio;
	}

	int getTipoMsg() {
		return tipoMsg;
	}
}
