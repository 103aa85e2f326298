package com.fensaro.services.communication.access;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

/**
 * Utilitario de rede de um tipo de acesso.
 */
public abstract class NetUtil {

	/**
	 * retorna o host com a identificacao unica na rede.
	 */
	public abstract Host getHostUnico(Host host) throws ExcecaoImpossivelEncontrarHost;

	/**
	 * retorna um novo servico com o host e o servico unicos.
	 */
	public abstract Servico getServicoUnico(Servico servico) throws ExcecaoImpossivelEncontrarHost;

	/**
	 * indica se o servico aceita conexoes.
	 */
	public abstract boolean servicoAtivo(Servico servico) throws ExcecaoParametroInvalido;

	public abstract boolean servicoAtivo(Servico servico, int timeoutConexao)
		throws ExcecaoParametroInvalido;
}
