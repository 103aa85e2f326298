package com.fensaro.services.communication.messaging;

/**
 * Pedido de conexao direta: a conexao que leva o pedido passa a ser a conexao
 * de transferencia. Com respReversa, ela responde a um pedido reverso do
 * destino.
 */
final class MsgSolicConexaoTransfArquivosDireta extends MsgSolicConexaoTransfArquivos {

	private static final long serialVersionUID = 1L;

	private boolean respReversa;

	MsgSolicConexaoTransfArquivosDireta(int tipo, long idSessaoOrigem, long idSessaoDestino,
		long idSessaoCmdOrigem, boolean respReversa) {
		super(tipo, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);
		this.respReversa = respReversa;
	}

	boolean isRespReversa() {
		return respReversa;
	}
}
