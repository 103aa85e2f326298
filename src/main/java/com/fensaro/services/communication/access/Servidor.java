package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;

import java.util.HashMap;

/**
 * Servidor de conexoes de entrada de um tipo de acesso.
 */
public abstract class Servidor {

	protected volatile boolean servidorFinalizado = false;

	protected TratadorDeConexoesDeEntrada tratadorConexoes;

	protected HashMap params;

	/**
	 * construtor da classe: apenas guarda os parametros.
	 * @param servicoLocal servico local atendido.
	 * @param tratadorConexoes tratador das conexoes aceitas.
	 * @param maxConexoes tamanho maximo da fila de conexoes pendentes.
	 * @param params parametros passados aos conectores.
	 */
	protected Servidor(Servico servicoLocal, TratadorDeConexoesDeEntrada tratadorConexoes,
		int maxConexoes, HashMap params) {
		this.tratadorConexoes = tratadorConexoes;
		this.params = params;
	}

	/**
	 * para o servidor.
	 */
	public void finalizarServidor() {
		servidorFinalizado = true;
	}
}
