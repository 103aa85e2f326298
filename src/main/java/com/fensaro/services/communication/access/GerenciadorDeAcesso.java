/*
 * Static factory that maps an access-type string to the TCP/IP server, connector or network
 * utility. Only the exact, case-sensitive string TCPIP is accepted; anything else, null included,
 * fails with code COM006, because the constant's equals returns false for null.
 */
package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.tcpip.ConectorTCPIP;
import com.fensaro.services.communication.access.tcpip.NetUtilTCPIP;
import com.fensaro.services.communication.access.tcpip.ServidorTCPIP;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.util.HashMap;

/**
 * Fornece as implementacoes de um tipo de acesso. O unico tipo eh "TCPIP".
 */
public final class GerenciadorDeAcesso {

	private GerenciadorDeAcesso() {
	}

	public static Servidor getInstanciaServidor(String tipoAcesso, Servico servicoLocal,
		TratadorDeConexoesDeEntrada tratadorConexoes, int maxConexoes, HashMap params)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor {
		if (!"TCPIP".equals(tipoAcesso)) {
			throw new ExcecaoParametroInvalido("COM006");
		}
		// ServidorTCPIP receives the queue size and params; the base Servidor constructor keeps
		// only the handler and params.
		return new ServidorTCPIP(servicoLocal, tratadorConexoes, maxConexoes, params);
	}

	public static Conector getInstanciaConector(String tipoAcesso, Servico servicoRemoto,
		HashMap params) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector {
		// Unlike the other two factories, a wrong type here raises ExcecaoErroInstanciacaoConector
		// instead of ExcecaoParametroInvalido.
		if (!"TCPIP".equals(tipoAcesso)) {
			throw new ExcecaoErroInstanciacaoConector("COM006");
		}
		return new ConectorTCPIP(servicoRemoto);
	}

	public static NetUtil getInstanciaNetUtil(String tipoAcesso) throws ExcecaoParametroInvalido {
		if (!"TCPIP".equals(tipoAcesso)) {
			throw new ExcecaoParametroInvalido("COM006");
		}
		return new NetUtilTCPIP();
	}
}
