package com.fensaro.services.communication.access;

/**
 * Recebe cada conexao aceita pelo servidor.
 */
public interface TratadorDeConexoesDeEntrada {

	/**
	 * retorna a thread (nao iniciada) que atendera a conexao.
	 */
	Thread getThreadConexaoEntrada(Conector conexao) throws ExcecaoNenhumaThreadDisponivel;
}
