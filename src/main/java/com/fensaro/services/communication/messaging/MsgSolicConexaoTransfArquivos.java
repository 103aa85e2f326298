package com.fensaro.services.communication.messaging;

/**
 * Pedido de conexao de transferencia de arquivos.
 */
class MsgSolicConexaoTransfArquivos extends Mensagem {

	private static final long serialVersionUID = 1L;

	private int tipo;

	private long idSessaoOrigem;

	private long idSessaoDestino;

	private long idSessaoCmdOrigem;

	/**
	 * @param tipo tipo da conexao (1 = cmd, 2 = dad).
	 * @param idSessaoOrigem ID da sessao do solicitante.
	 * @param idSessaoDestino ID da sessao do destino.
	 * @param idSessaoCmdOrigem ID da sessao de comando do solicitante.
	 */
	MsgSolicConexaoTransfArquivos(int tipo, long idSessaoOrigem, long idSessaoDestino,
		long idSessaoCmdOrigem) {
		this.tipo = tipo;
		this.idSessaoOrigem = idSessaoOrigem;
		this.idSessaoDestino = idSessaoDestino;
		this.idSessaoCmdOrigem = idSessaoCmdOrigem;
	}

	int getTipo() {
		return tipo;
	}

	long getIdSessaoOrigem() {
		return idSessaoOrigem;
	}

	long getIdSessaoDestino() {
		return idSessaoDestino;
	}

	long getIdSessaoCmdOrigem() {
		return idSessaoCmdOrigem;
	}
}
