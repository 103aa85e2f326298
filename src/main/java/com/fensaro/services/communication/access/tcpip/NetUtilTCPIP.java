/*
 * Turns a host or service into one addressed by numeric IP and checks whether a TCP/IP service
 * accepts connections. getServicoUnico builds on getHostUnico, keeping the service identifier and,
 * for ServicoNomeado, its name. servicoAtivo tests a service by opening and then closing a
 * ConectorTCPIP.
 */
package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.NetUtil;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utilitário de rede TCP/IP.
 */
public class NetUtilTCPIP
	extends NetUtil
{

	public Host getHostUnico(Host host)
		throws ExcecaoImpossivelEncontrarHost
	{
		String endereco = host.getEndereco();

		// endereço local é trocado pelo IP da máquina
		if (endereco.equals("127.0.0.1") || endereco.equalsIgnoreCase("localhost"))
		{
			try
			{
				endereco = InetAddress.getLocalHost().getHostAddress();
			}
			catch (UnknownHostException e)
			{
				// If the local machine's own address cannot be resolved, the loopback address is
				// kept.
				endereco = "127.0.0.1";
			}
		}
		else if (!endereco.trim().equals(""))
		{
			try
			{
				// A non-blank name is resolved, so "example.com" becomes its IP text; a blank
				// address skips this and reaches the Host constructor unchanged.
				InetAddress address = InetAddress.getByName(endereco);
				endereco = address.getHostAddress();
			}
			catch (UnknownHostException e)
			{
				throw new ExcecaoImpossivelEncontrarHost("COM032", endereco, e);
			}
		}

		// If Host rejects the address, the exception is swallowed and null is returned instead.
		Host retorno = null;
		try
		{
			retorno = new Host(endereco);
		}
		catch (ExcecaoParametroInvalido e)
		{
		}
		return retorno;
	}

	/**
	 * Este método retorna um novo objeto Servico com o host e com o serviço único.
	 */
	public Servico getServicoUnico(Servico servico)
		throws ExcecaoImpossivelEncontrarHost
	{
		Servico retorno = null;
		Host host = getHostUnico(servico.getHost());

		String idSvc = servico.getIdentificadorServico();

		try
		{
			if (servico instanceof ServicoNomeado)
			{
				String nomeSvc = ((ServicoNomeado)servico).getNomeServico();

				retorno = new ServicoNomeado(host, idSvc, nomeSvc);
			}
			else
			{
				retorno = new Servico(host, idSvc);
			}
		}
		catch (ExcecaoParametroInvalido e)
		{
			throw new ExcecaoImpossivelEncontrarHost("COM032", host.toString(), e);
		}

		return retorno;
	}

	public boolean servicoAtivo(Servico servico)
		throws ExcecaoParametroInvalido
	{
		// Uses Conector.TO_CONEXAO_LIVRE as the timeout for both opening and closing.
		return servicoAtivo(servico, Conector.TO_CONEXAO_LIVRE);
	}

	public boolean servicoAtivo(Servico servico, int timeoutConexao)
		throws ExcecaoParametroInvalido
	{
		ConectorTCPIP conector = new ConectorTCPIP(servico);
		boolean ativo = true;

		try
		{
			conector.abreConexao(timeoutConexao);
		}
		catch (Exception e)
		{
			// Any failure while opening means the service is reported inactive, and no close is
			// attempted.
			ativo = false;
		}

		if (ativo)
		{
			try
			{
				conector.fechaConexao(timeoutConexao);
			}
			catch (ExcecaoConexaoNaoEstabelecida e)
			{
				// The service counts as active only if both opening and closing succeed.
				ativo = false;
			}
		}

		return ativo;
	}

}
