package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Servico;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Conexao com um servico remoto, independente do tipo de acesso. Dois
 * conectores sao iguais somente se forem o mesmo objeto.
 */
public abstract class Conector {

	/**
	 * timeout que indica espera sem limite.
	 */
	public static final int TO_CONEXAO_LIVRE = 0;

	public void abreConexao() throws ExcecaoImpossivelEncontrarHost,
		ExcecaoConexaoRecusada, ExcecaoConexaoJaEstabelecida {
		abreConexao(TO_CONEXAO_LIVRE);
	}

	/**
	 * abre a conexao com o servico remoto.
	 * @param timeout tempo maximo para a abertura, em milissegundos.
	 */
	public abstract void abreConexao(int timeout) throws ExcecaoImpossivelEncontrarHost,
		ExcecaoConexaoRecusada, ExcecaoConexaoJaEstabelecida;

	public void fechaConexao() throws ExcecaoConexaoNaoEstabelecida {
		fechaConexao(TO_CONEXAO_LIVRE);
	}

	/**
	 * fecha a conexao.
	 * @param timeout tempo maximo para o fechamento, em milissegundos.
	 * @throws ExcecaoConexaoNaoEstabelecida se a conexao nao estiver aberta.
	 */
	public abstract void fechaConexao(int timeout) throws ExcecaoConexaoNaoEstabelecida;

	public abstract InputStream getFluxoEntrada() throws ExcecaoConexaoNaoEstabelecida, IOException;

	public abstract OutputStream getFluxoSaida() throws ExcecaoConexaoNaoEstabelecida, IOException;

	/**
	 * define o timeout de leitura, em milissegundos (0 = sem limite).
	 */
	public abstract void setTimeout(int timeout) throws ExcecaoConexaoNaoEstabelecida, IOException;

	public abstract Servico getServicoRemoto() throws ExcecaoServicoNaoDefinido;
}
