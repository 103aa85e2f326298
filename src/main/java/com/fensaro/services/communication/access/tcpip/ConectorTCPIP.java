package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoJaEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Conector TCP/IP: o host do servico eh o endereco e o identificador do
 * servico eh a porta.
 */
public class ConectorTCPIP
	extends Conector
{
	private Socket socket;

	private Servico servicoRemoto;

	/**
	 * Construtor de uma conexao sainte, aberta por abreConexao().
	 *
	 * @param servicoRemoto servico a conectar
	 * @throws ExcecaoParametroInvalido se o servico for nulo
	 */
	public ConectorTCPIP(Servico servicoRemoto)
		throws ExcecaoParametroInvalido
	{
		if (servicoRemoto == null)
		{
			throw new ExcecaoParametroInvalido("COM009");
		}
		this.servicoRemoto = servicoRemoto;
	}

	/**
	 * Construtor de uma conexao entrante, ja aberta. O servico remoto eh o
	 * endereco unico do par e a sua porta.
	 *
	 * @param socket socket aceito pelo servidor
	 * @param params parametros do tipo de acesso
	 */
	public ConectorTCPIP(Socket socket, HashMap params)
		throws ExcecaoParametroInvalido, ExcecaoImpossivelEncontrarHost, IOException
	{
		this.socket = socket;
		Host host = new NetUtilTCPIP().getHostUnico(
			new Host(socket.getInetAddress().getHostAddress()));
		this.servicoRemoto = new Servico(host, String.valueOf(socket.getPort()));
	}

	public void abreConexao(int timeout)
		throws ExcecaoImpossivelEncontrarHost, ExcecaoConexaoRecusada, ExcecaoConexaoJaEstabelecida
	{
		if (this.socket != null && !this.socket.isClosed())
		{
			throw new ExcecaoConexaoJaEstabelecida("COM004");
		}
		String endereco = this.servicoRemoto.getHost().getEndereco();
		Socket novo = new Socket();
		try
		{
			int porta = Integer.parseInt(this.servicoRemoto.getIdentificadorServico());
			novo.connect(new InetSocketAddress(endereco, porta), timeout);
		}
		catch (UnknownHostException e)
		{
			throw new ExcecaoImpossivelEncontrarHost("COM032", endereco, e);
		}
		catch (Exception e)
		{
			// porta invalida, conexao recusada ou timeout
			try
			{
				novo.close();
			}
			catch (IOException e2)
			{
				//do nothing
			}
			throw new ExcecaoConexaoRecusada("COM002", e);
		}
		this.socket = novo;
	}

	/**
	 * Fecha o socket. O fechamento TCP nao bloqueia, entao o timeout nao se
	 * aplica.
	 */
	public void fechaConexao(int timeout)
		throws ExcecaoConexaoNaoEstabelecida
	{
		Socket aberto = socketAberto();
		try
		{
			aberto.close();
		}
		catch (IOException e)
		{
			throw new ExcecaoConexaoNaoEstabelecida("COM003");
		}
	}

	public InputStream getFluxoEntrada()
		throws ExcecaoConexaoNaoEstabelecida, IOException
	{
		return socketAberto().getInputStream();
	}

	public OutputStream getFluxoSaida()
		throws ExcecaoConexaoNaoEstabelecida, IOException
	{
		return socketAberto().getOutputStream();
	}

	public void setTimeout(int timeout)
		throws ExcecaoConexaoNaoEstabelecida, IOException
	{
		socketAberto().setSoTimeout(timeout);
	}

	public Servico getServicoRemoto()
		throws ExcecaoServicoNaoDefinido
	{
		return this.servicoRemoto;
	}

	private Socket socketAberto()
		throws ExcecaoConexaoNaoEstabelecida
	{
		if (this.socket == null || this.socket.isClosed())
		{
			throw new ExcecaoConexaoNaoEstabelecida("COM003");
		}
		return this.socket;
	}
}
