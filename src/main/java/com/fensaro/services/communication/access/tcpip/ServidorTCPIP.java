package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoServidor;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.Servidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.log.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

/**
 * Servidor TCP/IP para acessar algum servico em rede. 
 */
public class ServidorTCPIP
	extends Servidor
{
	private ServerSocket socketServidor;

	// armazena (ThreadControleServico)
	private Vector threadsControle;

	private Thread threadLogConexoes;

	/**
	 * One of ten threads sharing the server socket. Each accepts connections until
	 * servidorFinalizado is set.
	 */
	private static class ThreadControleServico
		extends Thread
	{
		private final ServidorTCPIP servidor;

		int numThread;

		public ThreadControleServico(ServidorTCPIP servidor, int numThread)
		{
			this.servidor = servidor;
			this.numThread = numThread;
		}

		public void run()
		{
			Conector conexao = null;
			Socket cliente = null;
			
			while (!servidor.servidorFinalizado)
			{
				try
				{
					try
					{
						// The lock lets only one thread at a time block in accept. The others wait
						// on the monitor.
						synchronized (servidor.socketServidor)
						{
							cliente = servidor.socketServidor.accept();
						}
					}
					catch (IOException e)
					{
						// Closing the socket in finalizarServidor makes accept fail here, and the
						// loop test then re-checks servidorFinalizado.
						continue;
					}
									
					conexao = servidor.criarConector(cliente);
					// The handler runs on its own thread, so this one goes straight back to
					// accept.
					Thread thread = servidor.tratadorConexoes.getThreadConexaoEntrada(conexao);
					thread.start();
				}
				catch (Exception e)
				{
					Logger.println("ServidorTCPIP(" + this.numThread + "): conexao recusada!");

					// A client whose connector or thread could not be created is closed rather
					// than left open.
					if (cliente != null)
					{
						try
						{
							cliente.close();
						}
						catch (IOException e2)
						{
							//do nothing
						}
					}
				}
			}
		}
	}

	/** 
	 * Para o servidor. 
	 */
	public void finalizarServidor()
	{
		// Closing the socket after the superclass call wakes the thread blocked in accept.
		super.finalizarServidor();
				
		try
		{
			this.socketServidor.close();
		}
		catch (IOException e)
		{
			//do nothing
		}
		
		if(this.threadLogConexoes!=null)
		{
			synchronized(this.threadLogConexoes)
			{
				this.threadLogConexoes.notifyAll();
			}
		}
	}

	/**
	 * Construtor.
	 * 
	 * @param servicoLocal (Servico)
	 * @param tratadorConexoes (TratadorDeConexoesDeEntrada)
	 * @param maxConexoes tamanho máximo da fila de conexões pendentes
	 * 
	 * @throws ExcecaoParametroInvalido se o parametro servicoLocal for nulo
	 */
	public ServidorTCPIP(Servico servicoLocal, TratadorDeConexoesDeEntrada tratadorConexoes, int maxConexoes)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor
	{
		this(servicoLocal, tratadorConexoes, maxConexoes, null);
	}

	/**
	 * Construtor.
	 * 
	 * @param servicoLocal (Servico)
	 * @param tratadorConexoes (TratadorDeConexoesDeEntrada)
	 * @param maxConexoes tamanho máximo da fila de conexões pendentes
	 * @param params (HashMap) conjunto de objetos passados para os conectores.
	 * 
	 * @throws ExcecaoParametroInvalido se o parametro servicoLocal for nulo
	 */
	public ServidorTCPIP(Servico servicoLocal, TratadorDeConexoesDeEntrada tratadorConexoes, int maxConexoes, HashMap params)
		throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoServidor
	{
		// Java requires the super call first, so the superclass receives a null servicoLocal
		// before COM009 is thrown.
		super(servicoLocal, tratadorConexoes, maxConexoes, params);

		if (servicoLocal == null)
		{
			throw new ExcecaoParametroInvalido("COM009");
		}

		if ((maxConexoes < 1) || (maxConexoes > 65535))
		{
			throw new ExcecaoParametroInvalido("COM037");
		}

		int numPorta = 0;

		try
		{
			// The port comes from the service identifier. A non-numeric value, or one outside
			// 0..65535, gives COM038. Port 0 lets the system pick a free port.
			numPorta = Integer.parseInt(servicoLocal.getIdentificadorServico());
		}
		catch (Throwable e)
		{
			throw new ExcecaoParametroInvalido("COM038");
		}

		if ((numPorta < 0) || (numPorta > 65535))
		{
			throw new ExcecaoParametroInvalido("COM038");
		}

		try
		{
			Logger.println("ServidorTCPIP -> maxConexoes = " + maxConexoes);
			this.socketServidor = criarServerSocket(numPorta, maxConexoes);
			// A timeout of 0 makes accept wait with no limit.
			this.socketServidor.setSoTimeout(0);
		}
		catch (Exception e)
		{
			Logger.println(e);
			throw new ExcecaoErroInstanciacaoServidor(e);
		}

		// The threads start inside the constructor, so a subclass override of criarServerSocket or
		// criarConector may run before the subclass's own fields are set.
		final int numThreadsControle = 10;

		this.threadsControle = new Vector();

		for (int i = 0; i < numThreadsControle; i++)
		{
			ThreadControleServico t = new ThreadControleServico(this, i);
			t.start();
			this.threadsControle.add(t);
		}
	}

	/**
	 * Cria o socketServidor que recebera as conexões de entrada.
	 * 
	 * @param portaLocal porta de recepção dos pedidos de conexão
	 * @param maxConexoes tamanho máximo da fila de conexões pendentes
	 *  
	 * @return (ServerSocket)
	 * @throws Exception
	 * @throws IOException
	 */
	protected ServerSocket criarServerSocket(int portaLocal, int maxConexoes)
		throws IOException, Exception
	{
		// maxConexoes is the backlog of connections awaiting accept, not a cap on connections
		// being handled.
		return new ServerSocket(portaLocal, maxConexoes);
	}

	/**
	 * Cria um conector de acordo com o socket passado (parâmetro).
	 * @param socket (Socket)
	 * @return (ConectorTCPIP)
	 * 
	 * @throws ExcecaoParametroInvalido
	 */
	protected Conector criarConector(Socket socket)
		throws ExcecaoParametroInvalido, ExcecaoImpossivelEncontrarHost, IOException
	{
		return new ConectorTCPIP(socket, this.params);
	}
}
