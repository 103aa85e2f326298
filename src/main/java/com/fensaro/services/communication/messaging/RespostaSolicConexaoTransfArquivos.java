package com.fensaro.services.communication.messaging;

/**
 * Resposta a um pedido de conexao de transferencia de arquivos, com o ID da
 * sessao do lado que responde.
 */
final class RespostaSolicConexaoTransfArquivos extends RespostaMensagemInterna {

	private static final long serialVersionUID = 1L;

	private long idSessaoRemota;

	RespostaSolicConexaoTransfArquivos(boolean sucesso, boolean manterConexao, long idSessaoRemota) {
		super(sucesso, manterConexao);
		this.idSessaoRemota = idSessaoRemota;
	}

	long getIdSessaoRemota() {
		return idSessaoRemota;
	}
}
