package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;

/**
 * Conexao mantida aberta com um servico remoto, em um sentido (1 = sainte,
 * 2 = entrante). Local quando mantida por este no', remota quando mantida
 * pelo servico remoto.
 */
final class ConexaoFixa {

	private Conector conector;

	private Servico svcRemoto;

	private boolean local;

	private int sentido;

	ConexaoFixa(Conector conector, Servico svcRemoto, boolean local, int sentido) {
		this.conector = conector;
		this.svcRemoto = svcRemoto;
		this.local = local;
		this.sentido = sentido;
	}

	Conector getConector() {
		return conector;
	}

	void setConexao(Conector conector) {
		this.conector = conector;
	}

	Servico getServicoRemoto() {
		return svcRemoto;
	}

	boolean isLocal() {
		return local;
	}

	int getSentido() {
		return sentido;
	}
}
