/*
 * Immutable record of one file-transfer connection: its connector, the remote service, the
 * transfer type and the remote node's session id, registered under a local session id.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;

/**
 * Conexao de transferencia de arquivos com um servico remoto.
 */
public final class ConexaoTransfArquivos {

	private Conector conector;

	private Servico servicoRemoto;

	private int tipo;

	private long idSessaoRemota;

	public ConexaoTransfArquivos(Conector conector, Servico servicoRemoto, int tipo,
		long idSessaoRemota) {
		this.conector = conector;
		this.servicoRemoto = servicoRemoto;
		this.tipo = tipo;
		this.idSessaoRemota = idSessaoRemota;
	}

	public Conector getConector() {
		return conector;
	}

	public long getIdSessaoRemota() {
		return idSessaoRemota;
	}
}
