package com.fensaro.services.communication.messaging;

/**
 * Resposta a uma mensagem interna: indica o sucesso e se a conexao deve ser
 * mantida aberta.
 */
class RespostaMensagemInterna extends Mensagem {

	private static final long serialVersionUID = 1L;

	private boolean sucesso;

	private boolean manterConexao;

	RespostaMensagemInterna(boolean sucesso, boolean manterConexao) {
		this.sucesso = sucesso;
		this.manterConexao = manterConexao;
	}

	boolean isSucesso() {
		return sucesso;
	}

	boolean isManterConexao() {
		return manterConexao;
	}
}
