package com.fensaro.services.communication.messaging;

/**
 * Pedido de conexao reversa, enviado pela conexao fixa: o destino abre uma
 * conexao direta para o solicitante.
 */
final class MsgSolicConexaoTransfArquivosReversa extends MsgSolicConexaoTransfArquivos {

	private static final long serialVersionUID = 1L;

	MsgSolicConexaoTransfArquivosReversa(int tipo, long idSessaoOrigem, long idSessaoDestino,
		long idSessaoCmdOrigem) {
		super(tipo, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);
	}
}
