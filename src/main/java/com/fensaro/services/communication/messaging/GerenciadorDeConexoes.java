package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoJaEstabelecida;
import com.fensaro.services.communication.access.ExcecaoConexaoRecusada;
import com.fensaro.services.communication.access.ExcecaoErroInstanciacaoConector;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoLocalNaoDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.NetUtil;
import com.fensaro.services.communication.access.Servidor;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class GerenciadorDeConexoes
													   implements ConstMessaging, ConstantesLocais, ConstantesTransfArquivos {
				
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(GerenciadorDeConexoes.class);

	/**
	 * servidor de conexoes entrantes.
	 */
	private Servidor servidorConexoes = null;
	
	/**
	 * indica se este gerenciador de conexoes foi finalizado. Uma vez que esta
	 * flag seja setada, nenhuma solicitacao de operacao junto ao gerenciador
	 * sera' aceita.
	 * Esta flag eh setada pelo metodo finalizar(), o qual tambem finaliza o
	 * servidor de conexoes.
	 */
	private boolean finalizado = false;
	
	/**
	 * referencia para a instancia da classe de repositorio de
	 * servicos remotos.
	 */	
	private NetUtil netUtil;
	
	/**
	 * tipo de acesso com o qual funcionara' este gerenciador de conexoes.
	 */
	private String tipoAcesso;
	
	/**
	 * referencia para o thread responsavel pelo controle da fila de entrada
	 * de mensagens.
	 */
	private ThreadControleFilaEntrada threadControleFilaEntrada = null;
	
	/**
	 * referencia para o repositorio de mensagens de prioridades.
	 */
	private RepositorioDeMensagens repPrioridadesEntrada = null;
	
	// locks das listas
	private Object lockListasConexoesFixas = new Object();
	private Object lockListasConexoesFixasSaintes = new Object();
	private Object lockListasConexoesFixasEntrantes = new Object();
	
	/**
	 * lista de threads mantenedoras das conexoes fixas com servicos LOCAIS.
	 *
	 * Chave: ToString(Servico)
	 * Valor: ThreadMantenedoraConexaoFixaLocal		
	 */
	private HashMap listaThreadsConexoesFixasLocaisPorServico =
		new HashMap();

	/**
	 * lista de conexoes fixas ENTRANTES, chaveadas pelo seu conector.
	 *
	 * Chave: Conector (conexao)
	 * Valor: ConexaoFixa
	 */
	private HashMap listaConexoesFixasEntrantesPorConector =
		new HashMap();
	
	/**
	 * lista de conexoes fixas SAINTES, chaveadas pelo seu conector.
	 *
	 * Chave: Conector (conexao)
	 * Valor: ConexaoFixa
	 */
	private HashMap listaConexoesFixasSaintesPorConector =
		new HashMap();
	
	/**
	 * lista de conexoes fixas SAINTES, chaveadas pelo servico remoto.
	 *
	 * Chave: ToString(Servico)
	 * Valor: ConexaoFixa
	 */
	private HashMap listaConexoesFixasSaintesPorServico =
		new HashMap();
	
	/**
	 * lista de conexoes fixas ENTRANTES, chaveadas pelo servico remoto.
	 *
	 * Chave: ToString(Servico)
	 * Valor: ConexaoFixa
	 */
	private HashMap listaConexoesFixasEntrantesPorServico =
		new HashMap();	
	
	/**
	 * lista de conexoes fixas sainte atualmente em uso,
	 * chaveadas pela conexao fixa sainte.
	 *
	 * Chave: ConexaoFixa (conexao fixa sainte)
	 * Valor: Thread (thread em uso da conexao)
	 */
	private HashMap listaConexoesFixasSaintesEmUso =
		new HashMap();	
	
	
	// flag indicando se conexoes fixas locais estao' habilitadas. Se for false,
	// conexoes fixas locais nao podem ser cadastradas, se for true, podem.
	// Este flag eh setado pelo metodo habilitarConexoesFixasLocais()
	private boolean conFixasLocaisHabilitadas = false;
	
	/**
	 * habilita o uso de conexoes fixas de origem local.
	 */
	void habilitarConexoesFixasLocais() {
		if (!conFixasLocaisHabilitadas) {
			Logger.println(logSrc + "::habilitarConexoesFixas() -> " +
				"habilitando o uso de conexoes fixas de origem local...");		
			conFixasLocaisHabilitadas = true;
		}
	}
	
	/**
	 * parametros para o uso do tipo de acesso.
	 */	
	private HashMap paramsTipoAcesso = null;
	
	/**
	 * conector para conexao reversa de transferencia de arquivos.
	 */
	private Conector conectorConexaoReversa = null;
	
	/**
	 * sessao remota correspondente ao conector recebido para conexao reversa.
	 */
	private String idUnicaSessaoConectorConexaoReversa = null;
	
	/**
	 * lock para o acesso ao conector de conexao reversa.
	 */
	private Object lockConectorConexaoReversa = new Object();
	
	/**
	 * nome logico do servico local associado a este gerenciador. Caso o nome do
	 * servico seja apenas conhecido posteriormente, pode ser preenchido
	 * via metodo setNomeSvcLocal().
	 */
	private String nomeSvcLocal = null;

	/**
	 * construtor da classe.
	 * @param tipoAcesso tipo de acesso.
	 * @param netUtil referencia para a instancia da classe de repositorio de
	 *			      servicos remotos.
	 * @param svcLocal parametros do servico para criacao do servico local,
	 * 			  referente a esta instancia do gerenciador
	 * @param nomeSvcLocal nome logico do servico local
	 * @param maxNumMsgEntrada qtd maxima de mensagens que podem ser atendidas no
	 *						   servidor. Se nao for positivo, o servidor nao
	 *						   sera' estabelecido.
	 * @param tratConEntrada referencia para o tratador de conexoes de entrada
	 * @param threadControleFilaEntrada referencia para o thread responsavel pelo
	 * 									controle da fila de entrada de mensagens.
	 * @param repPrioridadesEntrada referencia para o repositorio de mensagens de
	 *						   prioridades
	 * @param paramsProto parametros para esta implementacao concreta
	 *						   de tipo de acesso.
	 * @param servidorOpcional se true, erro ao estabelecer o servidor eh ignorado.
	 * @throws ExcecaoComunicacao
	 */
	GerenciadorDeConexoes(
					   String tipoAcesso,
					   NetUtil netUtil,
					   Servico svcLocal,					   
					   String nomeSvcLocal,					   
					   int maxNumMsgEntrada,
					   TratadorDeConexoesDeEntrada tratConEntrada,
					   ThreadControleFilaEntrada threadControleFilaEntrada,
					   RepositorioDeMensagens repPrioridadesEntrada,
					   HashMap paramsProto,
					   boolean servidorOpcional) throws ExcecaoComunicacao {		
		super();
		this.tipoAcesso = tipoAcesso;
		this.netUtil = netUtil;
		this.threadControleFilaEntrada = threadControleFilaEntrada;
		this.repPrioridadesEntrada = repPrioridadesEntrada;
		paramsTipoAcesso = paramsProto;
		this.nomeSvcLocal = nomeSvcLocal;
		// se maxNumMsgEntrada > 0, o servidor de conexoes eh estabelecido;
		// caso contrario, sao habilitadas as conexoes fixas de origem local
		if (maxNumMsgEntrada > 0) {
			// caso o estabelecimento do servidor gere uma excecao, ela sera'
			// ignorada se o servidor for opcional
			try {				
				servidorConexoes = GerenciadorDeAcesso.getInstanciaServidor(
					tipoAcesso,
					svcLocal,
					tratConEntrada,
					maxNumMsgEntrada,
					paramsProto);
				Logger.println(logSrc + " -> servidor estabelecido em: " +
					svcLocal.toStrLog());
			} catch (ExcecaoComunicacao e2) {
				if (!servidorOpcional) {
					throw e2;
				} else {
					Logger.println(logSrc + " -> erro estabelecendo servidor em: " +
						svcLocal.toStrLog() +
						", porem, como o estabelecimento" +
						" do servidor era opcional, igorando o erro...");
				}
			}
		} else {
			// habilitando conexoes fixas de origem local
			Logger.println(logSrc + " -> maxNumMsgEntrada=" + maxNumMsgEntrada +
				", nenhum servidor foi estabelecido!");
			habilitarConexoesFixasLocais();
		}
		finalizado = false;
	} // construtor _____________________________________________________________  


	/**
	 * inclui uma lista de servidores que serao mantidos com conexoes fixas
	 * atraves de threads para manutencao local das conexoes.
	 * @param servicos lista de servicos que serao mantidos com conexoes fixas.
	 * @throws ExcecaoParametroInvalido
	 */
	synchronized void incluirSvcsConFixasLocais(Servico[] servicos) throws ExcecaoParametroInvalido {		
		final String logMsg = logSrc + "::incluirSvcsConFixasLocais() -> ";
		if (finalizado) {
			Logger.println(logMsg + "gerenciador finalizado!");			
			return;
		}
		if (!conFixasLocaisHabilitadas) {
			Logger.println(logMsg + "AVISO! O uso de conexoes fixas locais " +
				"nao foi previamente habilitado!");
			return;
		}
		if (servicos == null) {
			Logger.println(logMsg + "lista de servicos esta' nula!");
			throw new ExcecaoParametroInvalido("COM009");
		}
		for (int i = 0; i < servicos.length; i++) {
			Servico svc = servicos[i];
			if (svc == null) {
				Logger.println(logMsg + "ERRO! servico[" + i + "] eh nulo!");
				continue;
			}
			// atualizando a identificacao para o servico; em caso de erro
			// segue com o servico informado
			try {
				svc = netUtil.getServicoUnico(servicos[i]);
			} catch (Exception e) {
			}
			svc = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(svc, SENTIDO_SAINTE);
			// cadastrando
			synchronized (listaThreadsConexoesFixasLocaisPorServico) {				
				// verificando se o servico nao esta' sendo repetido
				Object o = listaThreadsConexoesFixasLocaisPorServico.get(svc.toString());
				if (o != null) {
					Logger.println(logMsg + "servico[" + i + "]='" + svc + "' repetido...");
					continue;
				}				
			} 			
			ThreadMantenedoraConexaoFixaLocal tmcfl =
				new ThreadMantenedoraConexaoFixaLocal(this, svc);			
			// iniciando o thread que cria e mantem as conexoes fixas locais
			tmcfl.start();
			synchronized (listaThreadsConexoesFixasLocaisPorServico) {
				listaThreadsConexoesFixasLocaisPorServico.put(svc.toString(), tmcfl);
			}
			Logger.println(logMsg + "'" + svc + "' reconhecido como de conexao fixa " +
				"com manutencao local");
		}
	} // incluirSvcsConFixasLocais _______________________________________________


	/**
	 * cadastra uma conexao fixa remota, tanto sainte quanto entrante.
	 * Caso o servico ja' esteja cadastrado como conexao fixa local, o thread
	 * local eh finalizado. Uma conexao fixa previamente cadastrada para o
	 * mesmo servico e sentido eh desfeita.
	 * @param cf conexao fixa a ser cadastrada.
	 * @return retorna true caso o registro tenha sido bem sucedido
	 */
	synchronized boolean cadastrarConexaoFixaRemota(ConexaoFixa cf) {		
		final String logMsg = logSrc + "::cadastrarConexaoFixaRemota() -> ";		
		if (cf == null) {
			Logger.println(logMsg + "conexao nula!");
			return false;
		}
		if (finalizado) {
			Logger.println(logMsg + "gerenciador finalizado!");
			return false;
		}
		Logger.println(logMsg + "cadastrando conexao fixa remota " +
			sentidoToStr(cf.getSentido()) + " de '" +
			cf.getServicoRemoto() + "'...");
		Servico servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(
			cf.getServicoRemoto(), SENTIDO_ENTRANTE);
		final String svc = servico.toString();
		// se este servico ja havia sido cadastrado como conexao fixa local,
		// eliminamos o thread local e cadastramos a conexao remota					
		synchronized (listaThreadsConexoesFixasLocaisPorServico) {		
			ThreadMantenedoraConexaoFixaLocal t =
				(ThreadMantenedoraConexaoFixaLocal)
				listaThreadsConexoesFixasLocaisPorServico.get(svc);
			if (t != null) {				
				Logger.println(logMsg + "Erro de configuracao detectado: " +
					"servico fixo local cadastrado como fixo tambem " +
					"remotamente, abandonando configuracao fixa local...");
				t.finalizar();
			}			
			listaThreadsConexoesFixasLocaisPorServico.remove(svc);
		}
		// verificando duplicatas dado o servico remoto
		if (cf.getSentido() == SENTIDO_ENTRANTE) {			
			synchronized (lockListasConexoesFixasEntrantes) {				
				// procurando pelo servico remoto
				ConexaoFixa cfAnterior =
					(ConexaoFixa)listaConexoesFixasEntrantesPorServico.get(svc);
				if (cfAnterior != null) {
					Logger.println(logMsg + "Desfazendo conexao fixa " +
						"entrante, estabelecida previamente com o " +
						"servico '" + svc.toString() + "'...");
					// temos que limpar os indices de conexoes				
					listaConexoesFixasEntrantesPorConector.remove(cfAnterior.getConector());
					listaConexoesFixasEntrantesPorServico.remove(cfAnterior.getServicoRemoto().toString());					
					try {
						// fechando conexao
						cfAnterior.getConector().fechaConexao();
					} catch (Exception e3) {}
				}				
			}
		} else if (cf.getSentido() == SENTIDO_SAINTE) {			
			synchronized (lockListasConexoesFixasSaintes) {				
				// procurando pelo servico remoto
				ConexaoFixa cfAnterior =
					(ConexaoFixa)listaConexoesFixasSaintesPorServico.get(svc);
				if (cfAnterior != null) {
					Logger.println(logMsg + "Desfazendo conexao fixa " +
						"sainte, estabelecida previamente com o " +
						"servico '" + svc.toString() + "'...");
					// temos que limpar os indices de conexoes				
					listaConexoesFixasSaintesPorConector.remove(cfAnterior.getConector());
					listaConexoesFixasSaintesPorServico.remove(cfAnterior.getServicoRemoto().toString());					
					try {
						// fechando conexao
						cfAnterior.getConector().fechaConexao();
					} catch (Exception e3) {}
				}				
			}			
		}		
		// entrando propriamente com a nova conexao
		if (cf.getSentido() == SENTIDO_ENTRANTE) {			
			// cadastrando a conexao
			synchronized (lockListasConexoesFixasEntrantes) {
				listaConexoesFixasEntrantesPorConector.put(cf.getConector(), cf);
				listaConexoesFixasEntrantesPorServico.put(cf.getServicoRemoto().toString(), cf);				
			}
			// criando thread para tratar as conexoes fixas entrantes
			Logger.println(logMsg + "criando thread...");
			Thread t = null;
			try {
				t = getThreadConexaoEntrada(cf.getConector(), true);
			} catch (ExcecaoNenhumaThreadDisponivel e4) {
				Logger.println(logMsg + "erro criando thread para tratar conexao" +
					"fixa entrante de " + cf.getServicoRemoto());
				Logger.println(e4);
				t = null;
			}
			if (t == null) {
				// eliminando o registro da conexao
				Logger.println(logMsg + "erro! thread nula!");
				try {
					// fechando conexao
					cf.getConector().fechaConexao();
				} catch (Exception e3) {}
				// limpando os indices de conexoes				
				synchronized (lockListasConexoesFixasEntrantes) {					
					listaConexoesFixasEntrantesPorConector.remove(cf.getConector());
					listaConexoesFixasEntrantesPorServico.remove(cf.getServicoRemoto().toString());
				}
				cf.setConexao(null);
				return false;
			}
			// iniciando o thread para o recebimento de mensagens daquela
			// conexao
			t.start();
		} else {
			// cadastrando a conexao na lista de conexoes saintes
			synchronized (lockListasConexoesFixasSaintes) {
				listaConexoesFixasSaintesPorConector.put(cf.getConector(), cf);
				listaConexoesFixasSaintesPorServico.put(cf.getServicoRemoto().toString(), cf);				
			}
		}
		Logger.println(logMsg + "conexão cadastrada com sucesso.");
		return true;
	} // cadastrarConexaoFixaRemota ______________________________________________


	/**
	 * finaliza este gerenciador de conexoes
	 */
	synchronized void finalizar() {		
		finalizado = true;
		Logger.println(logSrc + "::finalizar() -> " +
			"finalizando o gerenciador de conexoes");
		if (servidorConexoes != null) {
			servidorConexoes.finalizarServidor();			
		}
		servidorConexoes = null;
		// finalizando as threads mantenedoras das conexoes fixas locais
		synchronized (listaThreadsConexoesFixasLocaisPorServico) {
			Collection c = listaThreadsConexoesFixasLocaisPorServico.values();
			Iterator i = c.iterator();
			while (i.hasNext()) {
				ThreadMantenedoraConexaoFixaLocal t =
					(ThreadMantenedoraConexaoFixaLocal)i.next();
				t.finalizar();
			}
			listaThreadsConexoesFixasLocaisPorServico.clear();
		}
	} // finalizar() ____________________________________________________________


	/**
	 * reserva a conexao fixa sainte para a thread corrente. Aguarda ate' o
	 * tempo informado caso a conexao esteja em uso por outra thread.
	 * @param cf conexao fixa a ser reservada para esta thread.
	 * @param timeout tempo maximo de espera, em milissegundos
	 * @return true se obteve sucesso em reservar a conexao, false
	 *		   caso contrario.
	 */
	private boolean reservarConexaoSainte(ConexaoFixa cf, int timeout) {	
		synchronized (lockListasConexoesFixasSaintes) {
			final String logMsg = logSrc + "::reservarConexaoSainte() -> ";
			long marcador = System.currentTimeMillis();
			while ((System.currentTimeMillis() - marcador) < timeout) {
				// procurando a conexao na lista de conexoes em uso				
				Thread t = (Thread)listaConexoesFixasSaintesEmUso.get(cf);
				if (t == null) {
					// conexao livre, reservando para esta thread
					listaConexoesFixasSaintesEmUso.put(cf, Thread.currentThread());
					lockListasConexoesFixasSaintes.notifyAll();
					Logger.println(logMsg + "conexao fixa sainte (" +
						(cf.isLocal() ? "local" : "remota") + ") para " +
						cf.getServicoRemoto().toStrLog() +
						" foi reservada com sucesso");
					return true;
				} else if (t == Thread.currentThread()) {
					// ja' reservada
					Logger.println(logMsg + "conexao ja' reservada para " +
						"esta thread...");
					return true;
				}
				// em uso por outra thread
				Logger.println(logMsg + "conexao em uso por outra thread, " +
					"aguardando...");
				// aguarda a liberacao, no maximo pelo tempo restante
				try {
					long restante = timeout - (System.currentTimeMillis() - marcador);
					if (restante > 0) {
						lockListasConexoesFixasSaintes.wait(restante);
					}
				} catch (Exception e) {}				
			}
			Logger.println(logMsg + "timeout aguardando reserva da conexao!");
			return false;
		}
	} // reservarConexaoSainte __________________________________________________


	/**
	 * libera a conexao fixa sainte reservada para esta thread.
	 * @param cf conexao fixa a ser liberada.
	 */
	private void liberarConexaoSainte(ConexaoFixa cf) {		
		synchronized (lockListasConexoesFixasSaintes) {						
			final String logMsg = logSrc + "::liberarConexaoSainte() -> ";
			Thread t = (Thread)listaConexoesFixasSaintesEmUso.get(cf);
			if ((t == null) || (t != Thread.currentThread())) {
				Logger.println(logMsg + "conexao nao esta' reservada para esta thread!");
				return;
			}
			// eh dono, entao libera
			listaConexoesFixasSaintesEmUso.remove(cf);
			lockListasConexoesFixasSaintes.notifyAll();
			Logger.println(logMsg + "conexao fixa (" +
				(cf.isLocal() ? "local" : "remota") + ") para '" +
				cf.getServicoRemoto() + "' foi " +
				"liberada com sucesso");
		}
	} // liberarConexaoSainte ___________________________________________________


	/**
	 * aloca uma conexao sainte para o servico informado.
	 * Se houver uma conexao fixa sainte para o servico, ela eh reservada
	 * para a thread corrente e retornada. Caso contrario, eh aberta uma
	 * conexao temporaria.
	 * @param servico a ser conectado para criacao do conector.
	 * @return conector referente a conexao.
     * @throws ExcecaoParametroInvalido
     * @throws ExcecaoErroInstanciacaoConector 
     * @throws ExcecaoServicoNaoDefinido 
     * @throws ExcecaoImpossivelEncontrarHost 
     * @throws ExcecaoServicoLocalNaoDisponivel 
     * @throws ExcecaoConexaoJaEstabelecida 
     * @throws ExcecaoConexaoRecusada 
	 */
	Conector alocarConexaoSainte(Servico servico) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector, ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada {

		final String logMsg = logSrc + "::alocarConexaoSainte() -> ";
		// gerenciador finalizado?
		if (finalizado) {
			Logger.println(logMsg + "gerenciador finalizado!");
			throw new ExcecaoConexaoRecusada("COM002");
		}

		// atualizando a identificacao para o servico
		try {
			servico = netUtil.getServicoUnico(servico);
		} catch (Exception e) { }		

		servico = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, SENTIDO_SAINTE);
		ConexaoFixa cf = null;
		// conexoes fixas saintes
		synchronized (lockListasConexoesFixasSaintes) {			
			cf = (ConexaoFixa)listaConexoesFixasSaintesPorServico.get(servico.toString());
			if (cf != null) {
				// existe uma conexao fixa sainte disponivel para o servico
				// solicitado. Usando-a.
				Logger.println(logMsg + "conexao fixa sainte encontrada " +
					"para '" + servico.toString() + "'");
				Conector con = cf.getConector();
				if (con == null) {
					Logger.println(logMsg + "conexao esta' invalida!");
					throw new ExcecaoConexaoRecusada("COM002");
				}
				if (!reservarConexaoSainte(cf, 30000)) {
					Logger.println(logMsg + "timeout reservando a conexao fixa...");
					throw new ExcecaoConexaoRecusada("COM002");
				}
				Logger.println(logMsg + "conexao fixa reservada com sucesso");
				return con;
			}
		}
	
		Logger.println(logMsg + "nenhuma conexao fixa sainte foi " +
			"encontrada para '" + servico.toString() + "'");
		// servicos mantidos por conexao fixa local so' podem ser acessados
		// pela conexao fixa
		synchronized (listaThreadsConexoesFixasLocaisPorServico) {			
			if (listaThreadsConexoesFixasLocaisPorServico.get(servico.toString()) != null) {
				Logger.println(logMsg + "erro! conexao fixa eh obrigatoria para o servico '" + servico.toString() + "'");
				throw new ExcecaoConexaoRecusada("COM002");
			}			
		}
		
		// servico nomeado sem host/ID: procurando a identificacao no cache
		if ((servico instanceof ServicoNomeado) &&
			(servico.getHost().toString().equals("") ||
			servico.getIdentificadorServico().equals(""))) {
			Logger.println(logMsg + "servico '" + servico.toString() + "' sem host/ID, " +
				"procurando informacao no cache...");
			ServicoNomeado svc = CacheServicosRemotosNomeados.obterSvcNomIdentNome(
					((ServicoNomeado)servico).getNomeServico(), SENTIDO_SAINTE);
			if (svc != null) {
				Logger.println(logMsg + "encontrado '" + svc.toStrServico() +
					"' para '" + servico.toString() + "'");
				servico = svc;
			}
		}
		// verificando validade da identificacao
		if (servico.getHost().toString().equals("") ||
			servico.getIdentificadorServico().equals("")) {
			Logger.println(logMsg + "erro! host/ID indefinidos para '" +
				servico.toString() + "'");
			throw new ExcecaoConexaoRecusada("COM001");
		}
		
		Logger.println(logMsg + "alocando conexao temporaria para " +
			servico.toStrLog());
		Conector conector = estabelecerConexao(servico);
		Logger.println(logMsg + "conexao temporaria para " + servico.toStrLog() +
			" alocada com sucesso");
		return conector;		
	} // alocarConexaoSainte ____________________________________________________


	/**
	 * estabelece uma conexao transiente ao servico passado como referencia.
	 * O servico deve ter sua identificacao completa informada.
	 * @param servico servico de destino que referencia o servico a conectar
	 * @return conector conexao estabelecida
     * @throws ExcecaoParametroInvalido
     * @throws ExcecaoErroInstanciacaoConector 
     * @throws ExcecaoServicoNaoDefinido 
     * @throws ExcecaoImpossivelEncontrarHost 
     * @throws ExcecaoServicoLocalNaoDisponivel 
     * @throws ExcecaoConexaoJaEstabelecida 
     * @throws ExcecaoConexaoRecusada 
	 */
	Conector estabelecerConexao(Servico servico) throws ExcecaoParametroInvalido, ExcecaoErroInstanciacaoConector, ExcecaoServicoNaoDefinido, ExcecaoImpossivelEncontrarHost, ExcecaoServicoLocalNaoDisponivel, ExcecaoConexaoJaEstabelecida, ExcecaoConexaoRecusada {

		final String logMsg = logSrc + "::criarConector() -> ";
		// gerenciador finalizado?
		if (finalizado) {
			Logger.println(logMsg + "gerenciador finalizado!");
			throw new ExcecaoConexaoRecusada("COM002");
		}
		Conector conector =	GerenciadorDeAcesso.getInstanciaConector(
			tipoAcesso, servico, paramsTipoAcesso);
		conector.abreConexao();
		return conector;
	} // estabelecerConexao _____________________________________________________


	/**
	 * libera a conexao sainte alocada anteriormente.
	 * Caso a conexao seja uma conexao fixa, ela nao sera' destruida, a menos
	 * que tenha ocorrido erro no seu uso.
	 * @param conector conector a ser liberado
     * @param erro indica se ocorreu erro durante o uso da conexao
	 */
	void desalocarConexaoSainte(Conector conector, boolean erro) {

		final String logMsg = logSrc + "::desalocarConexaoSainte() -> ";
		if (conector == null) {
			Logger.println(logMsg + "conector nulo!");
			return;
		}		
		// verificando conexoes fixas saintes
		ConexaoFixa cf = null;
		synchronized (lockListasConexoesFixas) {						
			cf = (ConexaoFixa)listaConexoesFixasSaintesPorConector.get(conector);			
			if (cf != null) {
				Logger.println(logMsg + "liberando a conexao fixa...");
				// conexao fixa: nao eh fechada aqui
				liberarConexaoSainte(cf);
				if (!erro) {
					Logger.println(logMsg + "conexao fixa desalocada com sucesso");
					return;
				}
				Logger.println(logMsg + "detectado erro no uso da conexao...");
				// tratamento de erro
				if (cf.isLocal()) {
					// conexao fixa local: resetando a thread mantenedora
					Logger.println(logMsg + "resetando conexoes fixas locais " +
						"de '" + cf.getServicoRemoto().toStrLog() + "'");
					
					synchronized (listaThreadsConexoesFixasLocaisPorServico) {
						ThreadMantenedoraConexaoFixaLocal t = (ThreadMantenedoraConexaoFixaLocal)
							listaThreadsConexoesFixasLocaisPorServico.get(
								cf.getServicoRemoto().toString());
						if (t != null) {
							t.reset();
						}
					}
					
					Logger.println(logMsg + "conexao fixa desalocada com sucesso");
					return;
				}
				// conexao fixa remota: invalidando as conexoes fixas remotas
				// daquele servico
				Logger.println(logMsg + "invalidando conexoes fixas remotas " +
					"de '" + cf.getServicoRemoto() + "'");
				descadastrarConexaoFixa(cf);
				// descadastrando tambem a conexao fixa entrante remota
				synchronized (lockListasConexoesFixasEntrantes) {					
					cf = (ConexaoFixa)listaConexoesFixasEntrantesPorServico.get(
						cf.getServicoRemoto().toString());
					if ((cf != null) && (!cf.isLocal())) {
						descadastrarConexaoFixa(cf);
					}
				}
				Logger.println(logMsg + "conexao fixa desalocada com sucesso");
				return;				
			}
		}

		// conexao temporaria: fechando
		try {
			conector.fechaConexao();
		} catch (Exception e) { }
		Logger.println(logMsg + "conexao temporaria desalocada com sucesso");
	} // desalocarConexaoSainte _________________________________________________


	/**
	 * libera a conexao entrante alocada anteriormente.
	 * Caso a conexao seja uma conexao fixa, ela nao sera' destruida, a menos
	 * que tenha ocorrido erro no seu uso.
	 * @param conector conector a ser liberado
     * @param erro indica se ocorreu erro durante o uso da conexao
	 */
	void desalocarConexaoEntrante(Conector conector, boolean erro) {
		final String logMsg = logSrc + "::desalocarConexaoEntrante() -> ";
		if (conector == null) {
			Logger.println(logMsg + "conector nulo!");
			return;
		}		
		// verificando conexoes fixas entrantes
		ConexaoFixa cf = null;
		synchronized (lockListasConexoesFixas) {						
			cf = (ConexaoFixa)listaConexoesFixasEntrantesPorConector.get(conector);			
			if (cf != null) {
				Logger.println(logMsg + "liberando a conexao fixa...");
				if (!erro) {
					// sem erro, a conexao fixa eh mantida
					Logger.println(logMsg + "conexao fixa desalocada");
					return;
				}
				Logger.println(logMsg + "erro durante o uso da conexao...");
				// tratamento de erro
				if (cf.isLocal()) {
					Logger.println(logMsg + "resetando conexoes fixas locais de '" +
						cf.getServicoRemoto() + "'");
					
					// resetando a thread mantenedora local
					synchronized (listaThreadsConexoesFixasLocaisPorServico) {
						ThreadMantenedoraConexaoFixaLocal t = (ThreadMantenedoraConexaoFixaLocal)
							listaThreadsConexoesFixasLocaisPorServico.get(
								cf.getServicoRemoto().toString());
						if (t != null) {
							t.reset();
						}
					}
										
					Logger.println(logMsg + "conexao fixa desalocada com sucesso");
					return;
				}
				// conexao fixa remota: invalidando as conexoes fixas remotas
				// daquele servico
				Logger.println(logMsg + "invalidando conexoes fixas remotas de '" +
					cf.getServicoRemoto() + "'");
				descadastrarConexaoFixa(cf);
				// descadastrando tambem a conexao fixa sainte remota
				synchronized (lockListasConexoesFixasSaintes) {					
					cf = (ConexaoFixa)listaConexoesFixasSaintesPorServico.get(
						cf.getServicoRemoto().toString());
					if ((cf != null) && (!cf.isLocal())) {
						descadastrarConexaoFixa(cf);
					}
				}
				Logger.println(logMsg + "conexao fixa desalocada com sucesso");
				return;				
			}
		}

		// conexao temporaria: fechando
		try {
			conector.fechaConexao();
		} catch (Exception e) { }
		Logger.println(logMsg + "conexao temporaria desalocada com sucesso");
	} // desalocarConexaoEntrante ________________________________________________


	/**
	 * obtem uma thread de trabalho para tratar uma conexao entrante
	 * @param conexao uma conexao entrante isolada.
	 * @param multiMensagem true caso haja suporte para multiplas mensagens
	 * 						nesta conexao.
	 * @throws ExcecaoNenhumaThreadDisponivel
	 */
	ThreadConexaoEntrada getThreadConexaoEntrada(Conector conexao, boolean multiMensagem)
		throws ExcecaoNenhumaThreadDisponivel {
		return new ThreadConexaoEntrada(conexao, threadControleFilaEntrada,
			repPrioridadesEntrada, multiMensagem, this);
	} // getThreadConexaoEntrada ________________________________________________


	/**
	 * remove uma conexao do cadastro de conexoes fixas, fechando-a.
	 * Uma nova conexao para este servico pode ser cadastrada depois.
	 * @param cf conexao fixa a ser descadastrada.
	 */
	private void descadastrarConexaoFixa(ConexaoFixa cf) {
		final String logMsg = logSrc + "::descadastrarConexaoFixa() -> ";
		if (cf == null) {
			Logger.println(logMsg + "conexao nula");
			return;
		}
		Logger.println(logMsg + "descadastrando conexao " +
			(cf.getSentido() == SENTIDO_SAINTE ? "sainte" : "entrante") +
			" com " + cf.getServicoRemoto());
		// fechando e setando a conexao em estado nulo
		Conector conector = cf.getConector();
		try {
			cf.getConector().fechaConexao();
			cf.setConexao(null);
		} catch (Exception e2) {}
		// removendo o servico das listas do seu sentido
		if (cf.getSentido() == SENTIDO_SAINTE) {
			synchronized (lockListasConexoesFixasSaintes) {
				listaConexoesFixasSaintesPorConector.remove(conector);
				listaConexoesFixasSaintesPorServico.remove(cf.getServicoRemoto().toString());
			}
		} else {
			synchronized (lockListasConexoesFixasEntrantes) {
				listaConexoesFixasEntrantesPorConector.remove(conector);
				listaConexoesFixasEntrantesPorServico.remove(cf.getServicoRemoto().toString());
			}
		}
	} // descadastrarConexaoFixa ________________________________________________


	/**
	 * cadastra uma conexao fixa, tanto sainte quanto entrante para tratamento
	 * de tipo fixo LOCAL.
	 * @param cf conexao fixa a ser cadastrada.
	 */
	private void cadastrarConexaoFixaLocal(ConexaoFixa cf) {
		final String logMsg = logSrc + "::cadastrarConexaoFixaLocal() -> ";
		if (cf == null) {
			Logger.println(logMsg + "conexao nula!");
			return;
		}
		Logger.println(logMsg + "cadastrando conexao fixa local " +
			sentidoToStr(cf.getSentido()) + " de '" +
			cf.getServicoRemoto() + "'...");
		// cadastrando a conexao
		if (cf.getSentido() == SENTIDO_SAINTE) {
			synchronized (lockListasConexoesFixasSaintes) {
				listaConexoesFixasSaintesPorConector.put(cf.getConector(), cf);
				listaConexoesFixasSaintesPorServico.put(cf.getServicoRemoto().toString(), cf);				
			}		
		} else {
			synchronized (lockListasConexoesFixasEntrantes) {
				listaConexoesFixasEntrantesPorConector.put(cf.getConector(), cf);
				listaConexoesFixasEntrantesPorServico.put(cf.getServicoRemoto().toString(), cf);	
			}
		}
		Logger.println(logMsg + "conexao cadastrada com sucesso.");
	} // cadastrarConexaoFixaLocal _______________________________________________


	/**
	 * indica se o servico informado possui uma conexao fixa sainte de
	 * entidade remota, ou seja, se existe conexao fixa sainte cadastrada
	 * e ela nao eh mantida por um thread local.
	 * @param svc servico base sobre o qual se busca conexao
	 * @return true se houver conexao fixa sainte remota para o servico,
	 *		   false caso contrario.
	 */
	boolean isSvcConexaoFixaSainteRemota(Servico svc) {
		final String logMsg = logSrc + "::isSvcConexaoFixaSainteRemota() -> ";
		if (svc == null) {
			return false;
		}
		try {
			svc = netUtil.getServicoUnico(svc);
		} catch (Exception e) {
			Logger.println(logMsg + "erro obtendo identificacao unica para o " +
				"servico '" + svc + "'!");
			Logger.println(e);
			return false;
		}

		svc = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(
			svc, SENTIDO_SAINTE);
		// procurando a conexao cadastrada
		boolean ret;
		synchronized (lockListasConexoesFixasSaintes) {			
			ret = (listaConexoesFixasSaintesPorServico.get(svc.toString()) != null);
		}
		// temos que nos certificar que NAO eh thread local
		synchronized (listaThreadsConexoesFixasLocaisPorServico) {			
			ret &=	(listaThreadsConexoesFixasLocaisPorServico.get(svc.toString()) == null);
		}
		return ret;
	} // isSvcConexaoFixaSainteRemota ___________________________________________


	/**
	 * retorna uma string correspondente ao sentido da conexao.
	 * @param sentido sentido da conexao
	 * @return string com nome do sentido especificado.
	 */
	private static String sentidoToStr(int sentido) {
		switch (sentido) {
			case SENTIDO_SAINTE: return "sainte";
			case SENTIDO_ENTRANTE: return "entrante";
		}
		return "???";
	} // sentidoToStr ___________________________________________________________


	/**
	 * cria uma conexao para transferencia de arquivos para o servico remoto.
	 * Se o servico possuir conexao fixa sainte remota, a conexao sera'
	 * reversa; caso contrario, sera' direta.
	 * @param svcDestino servico destino remoto para envio da conexao.
	 * @param tipo tipo de conexao a ser criada (cmd ou dad)
	 * @param idSessaoOrigem ID da sessao de origem.
	 * @param idSessaoDestino ID da sessao de destino (remoto).
	 * @param idSessaoCmdOrigem ID da sessao de comando de origem.
	 * @return retorna a conexao de transferencia de arquivos. Nulo se
	 *		   impossivel de ser obtida/estabelecida.
	 */
	public ConexaoTransfArquivos criarConexaoTransfArquivos(
		Servico svcDestino, int tipo, long idSessaoOrigem,
		long idSessaoDestino, long idSessaoCmdOrigem) {
		
		final String logMsg = logSrc + "::criarConexaoTransfArquivos() -> ";		

		// verificando se a conexao deve ser reversa ou direta
		boolean reversa = isSvcConexaoFixaSainteRemota(svcDestino);
		Logger.println(logMsg + "estabelecendo conexao " +
			(reversa ? "reversa" : "direta") + " transf. arquivos (" +
			(tipo == TIPO_CONEXAO_CMD ? "cmd" : "dad") + ") com " + svcDestino);
		ConexaoTransfArquivos ret = null;
		if (reversa) {
			ret = criarConexaoTransfArquivosReversa(
				svcDestino, tipo, idSessaoOrigem,
				idSessaoDestino, idSessaoCmdOrigem);
		} else {			
			ret = criarConexaoTransfArquivosDireta(
				svcDestino, tipo, idSessaoOrigem,
				idSessaoDestino, idSessaoCmdOrigem, false);
		}
		return ret;
	} // criarConexaoTransfArquivos _____________________________________________


	/**
	 * cria uma conexao direta para transferencia de arquivos para o servico
	 * remoto: abre uma conexao, envia a solicitacao e aguarda a resposta.
	 * @param svcDestino servico destino remoto para envio da conexao.
	 * @param tipo tipo de conexao a ser criada (cmd ou dad)
	 * @param idSessaoOrigem ID da sessao de origem.
	 * @param idSessaoDestino ID da sessao de destino (remoto).
	 * @param idSessaoCmdOrigem ID da sessao de comando de origem.
	 * @param respReversa indicador de resposta reversa enviado na solicitacao
	 *					 ao servico remoto.
	 * @return retorna a conexao de transferencia de arquivos. Nulo se
	 *		   impossivel de ser obtida/estabelecida.
	 */	
	ConexaoTransfArquivos criarConexaoTransfArquivosDireta(Servico svcDestino,
														   int tipo,
														   long idSessaoOrigem,
														   long idSessaoDestino,
														   long idSessaoCmdOrigem,
														   boolean respReversa) {		
		final String logMsg = logSrc + "::criarConexaoTransfArquivosDireta() -> ";
		Conector conector = null;
		InputStream entrada = null;
		OutputStream saida = null;		
		// estabelecendo a conexao
		try {
			conector = estabelecerConexao(svcDestino);
		} catch (Exception e) {			
			Logger.println(logMsg + "erro abrindo conexao (" +
				(tipo == TIPO_CONEXAO_CMD ? "cmd" : "dad") +
				") (respReversa=" + respReversa + ") com " +
				svcDestino.toStrLog());
			Logger.println(e);
			if (conector != null) {
				try {
					// fechando conexao
					conector.fechaConexao();
				} catch (Exception e3) {}
			}
			return null;
		}		
		// faz pedido de conexao ao destino...
		RespostaSolicConexaoTransfArquivos resposta;
		try {
			MsgSolicConexaoTransfArquivosDireta solic =
				new MsgSolicConexaoTransfArquivosDireta(
					tipo, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem, respReversa);
			entrada = conector.getFluxoEntrada();
			saida = conector.getFluxoSaida();
			TransmissorDeMensagens.transmiteMensagem(
				entrada, saida, solic, MSG_SINCRONA);
		} catch (Exception e) {			
			Logger.println(logMsg + "erro enviando mensagem para " +
				svcDestino.toStrLog());
			Logger.println(e);
			try {
				// fechando conexao
				conector.fechaConexao();
			} catch (Exception e3) {}
			return null;
		}	
		// recebe uma resposta			
		try {
			resposta = (RespostaSolicConexaoTransfArquivos)
				TransmissorDeMensagens.recebeObjetoSerializado(entrada);
		} catch (Exception e) {
			Logger.println(logMsg + "erro recebendo resposta de " +
				svcDestino.toStrLog());
			Logger.println(e);
			try {
				// fechando conexao
				conector.fechaConexao();
			} catch (Exception e3) {}
			return null;
		}
		// verifica se deu sucesso
		if (!resposta.isSucesso()) {
			Logger.println(logMsg + "servico " +	svcDestino.toStrLog() +
				" relatou falha na criacao da conexao!");
			try {
				// fechando conexao
				conector.fechaConexao();
			} catch (Exception e3) {}
			return null;
		}
		// montando a conexao de resposta
		idSessaoDestino = resposta.getIdSessaoRemota();
		Logger.println(logMsg + "obtido ID sessao remota " + idSessaoDestino +
			" de " + svcDestino.toStrLog());
		return new ConexaoTransfArquivos(conector,
										 svcDestino,
										 tipo,
										 idSessaoDestino);
	} // criarConexaoTransfArquivosDireta _______________________________________


	/**
	 * cria uma conexao reversa para transferencia de arquivos para o servico
	 * remoto: envia a solicitacao pela conexao fixa sainte e usa o conector
	 * recebido do servico remoto via setConectorConexaoReversaTransfArquivos().
	 * @param svcDestino servico destino remoto para envio da conexao.
	 * @param tipo tipo de conexao a ser criada (cmd ou dad)
	 * @param idSessaoOrigem ID da sessao de origem.
	 * @param idSessaoDestino ID da sessao de destino (remoto).
	 * @param idSessaoCmdOrigem ID da sessao de comando de origem.
	 * @return retorna a conexao de transferencia de arquivos. Nulo se
	 *		   impossivel de ser obtida/estabelecida.
	 */	
	private synchronized ConexaoTransfArquivos criarConexaoTransfArquivosReversa(
		Servico svcDestino, int tipo, long idSessaoOrigem, long idSessaoDestino,
		long idSessaoCmdOrigem) {
		
		final String logMsg = logSrc + "::criarConexaoTransfArquivosReversa() -> ";
		Conector conexao = null;
		InputStream entrada = null;
		OutputStream saida = null;
		// obtendo a conexao sainte para solicitar que o conector de retorno
		// seja enviado.
		try {
			conexao = alocarConexaoSainte(svcDestino);
			conexao.setTimeout(MessagingConstants.getTimeoutMsgSincrona());
		} catch (Exception e) {
			Logger.println(logMsg + "erro alocando conexao sainte para " +
				svcDestino.toStrLog());
			Logger.println(e);
			if (conexao != null) {
				try {
					desalocarConexaoSainte(conexao, true);
				} catch (Exception e3) {}
			}
			return null;
		}		
		// faz pedido de conexao ao destino...
		RespostaSolicConexaoTransfArquivos resposta;
		try {
			MsgSolicConexaoTransfArquivosReversa solic =
				new MsgSolicConexaoTransfArquivosReversa(
					tipo, idSessaoOrigem, idSessaoDestino, idSessaoCmdOrigem);			
			entrada = conexao.getFluxoEntrada();
			saida = conexao.getFluxoSaida();
			TransmissorDeMensagens.transmiteMensagem(
				entrada, saida, solic, MSG_SINCRONA);
		} catch (Exception e) {
			Logger.println(logMsg + "erro enviando mensagem para " +
				svcDestino.toStrLog());
			Logger.println(e);
			try {
				desalocarConexaoSainte(conexao, true);
			} catch (Exception e3) {}
			return null;
		}		
		// recebe uma resposta			
		try {
			resposta = (RespostaSolicConexaoTransfArquivos)
				TransmissorDeMensagens.recebeObjetoSerializado(entrada);
		} catch (Exception e) {
			Logger.println(logMsg + "erro recebendo resposta de " + svcDestino);
			Logger.println(e);
			try {
				desalocarConexaoSainte(conexao, true);
			} catch (Exception e3) {}
			return null;
		}
		try {
			desalocarConexaoSainte(conexao, false);
		} catch (Exception e3) {}
		// verifica se deu sucesso
		if (!resposta.isSucesso()) {
			Logger.println(logMsg + "servico " +	svcDestino.toStrLog() +
				" relatou falha na criacao da conexao!");
			return null;
		}
		// obteve sucesso. Obtendo o conector recebido para conexao reversa
		ConexaoTransfArquivos ret = null;
		synchronized(lockConectorConexaoReversa) {
			if (conectorConexaoReversa == null) {
				Logger.println(logMsg + "conector de " + svcDestino.toStrLog() +
					" nao disponivel!");
				return null;
			}
			idSessaoDestino = resposta.getIdSessaoRemota();
			Logger.println(logMsg + "obtido ID sessao remota " + idSessaoDestino +
				" de " + svcDestino.toStrLog());
			String idUnicaEsperada =
				GerenciadorSessoesTransfArquivos.getChaveRemota(
					svcDestino, idSessaoDestino);
			if (!idUnicaSessaoConectorConexaoReversa.equals(idUnicaEsperada)) {
				Logger.println(logMsg + "Erro! Esperado conector de '" +
					idUnicaEsperada + "' e recebido conector de '" +
					idUnicaSessaoConectorConexaoReversa + "'!");
				// descartando
				try {
					conectorConexaoReversa.fechaConexao();
				} catch (Exception e3) {}
				conectorConexaoReversa = null;
				idUnicaSessaoConectorConexaoReversa = null;
				return null;
			}
			ret = new ConexaoTransfArquivos(
				conectorConexaoReversa,
				svcDestino,
				tipo,
				idSessaoDestino);			
			Logger.println(logMsg + "conector conexao reversa de '" +
				idUnicaSessaoConectorConexaoReversa + "' atribuido com " +
				"sucesso 'a sessao local " + idSessaoOrigem);
			// descartando
			conectorConexaoReversa = null;
			idUnicaSessaoConectorConexaoReversa = null;
		}
		return ret;		
	} // criarConexaoTransfArquivosReversa ______________________________________


	/**
	 * retorna a referencia para o repositorio de servicos remotos.
	 * @return referencia para o repositorio de servicos remotos.
	 */
	public NetUtil getNetUtil() {
		return netUtil;
	}


	/**
	 * seta o nome do servico local.
	 * @param nomeSvcLocal nome do servico local.
	 */
	public void setNomeSvcLocal(String nomeSvcLocal) {
		this.nomeSvcLocal = nomeSvcLocal;
	}
		

	/**
	 * retorna o nome do servico local.
	 * @return nome do servico local.
	 */
	public String getNomeSvcLocal() {
		return nomeSvcLocal;
	}
	

	/**
	 * retorna o tipo de acesso setado para este gerenciador de conexoes.
	 */
	public String getTipoAcesso() {
		return tipoAcesso;
	}


	/**
	 * retorna o HashMap de parametros para o tipo de acesso.
	 * @return HashMap de parametros para o tipo de acesso.
	 */
	public HashMap getParamsTipoAcesso() {
		return paramsTipoAcesso;
	}


	/**
	 * recebe um conector para uma conexao reversa de transferencia de
	 * arquivos. Caso ja' exista um conector armazenado, ele eh fechado e substituido.
	 * @param origem servico origem do conector
	 * @param idSessaoOrigem ID da sessao de origem.
	 * @param conexao conector recebido
	 */
	void setConectorConexaoReversaTransfArquivos(
			Servico origem,
			long idSessaoOrigem,
			Conector conexao) {

		final String logMsg = logSrc +
			"::setConectorConexaoReversaTransfArquivos() -> ";
		final String idSessao =
			GerenciadorSessoesTransfArquivos.getChaveRemota(origem, idSessaoOrigem);
		synchronized(lockConectorConexaoReversa) {			
			if (conectorConexaoReversa != null) {
				Logger.println(logMsg + "Erro! conector conexao reversa ja' " +
					"definido! Descartando conector de '" +
					idUnicaSessaoConectorConexaoReversa + "'...");
				try {
					conectorConexaoReversa.fechaConexao();
				} catch (Exception e) {}
			}			
			idUnicaSessaoConectorConexaoReversa = idSessao;
			conectorConexaoReversa = conexao;
			Logger.println(logMsg + "recebido conector conexao reversa de '" +
				idSessao + "'");
		}
	} // setConectorConexaoReversaTransfArquivos ________________________________


	/**
	 * indica se o servidor foi estabelecido.
	 * Pode nao estar estabelecido se o estabelecimento foi opcional.
	 * @return true se estabelecido, false caso contrario.
	 */
	boolean isServidorEstabelecido() {
		return (servidorConexoes != null);
	}
	
	/**
	 * thread que cria e mantem as conexoes fixas locais (sainte e entrante)
	 * com um servico remoto.
	 */
	static final class ThreadMantenedoraConexaoFixaLocal extends Thread {
		
		private Servico svcRemoto;
		private ConexaoFixa conSainte;
		private ConexaoFixa conEntrante;
		
		private boolean finalizada;


		/**
		 * retorna o ServicoRemoto relativo a conexao fixa.
		 * @return servico remoto
		 */
		Servico getServicoRemoto() {
			return svcRemoto;
		} // getServicoRemoto _______________________________________________________


		/**
		 * retorna a conexao sainte ao servico remoto.
		 * @return conexao sainte ao servico remoto.
		 */
		ConexaoFixa getConexaoSainte() {
			return conSainte;
		} // getConexaoSainte ______________________________________________________


		/**
		 * retorna a conexao entrante ao servico remoto.
		 * @return conexao entrante ao servico remoto.
		 */
		ConexaoFixa getConexaoEntrante() {
			return conEntrante;
		} // getConexaoEntrante _____________________________________________________


		/**
		 * referencia para o gerenciador de conexoes
		 */
		private final GerenciadorDeConexoes gerenciador;

		/**
		 * construtor da classe.
		 * @param gerenciador gerenciador de conexoes ao qual o thread pertence
		 * @param svcRemoto servico remoto relativo a conexao.
		 * @throws ExcecaoParametroInvalido
		 */
		ThreadMantenedoraConexaoFixaLocal(GerenciadorDeConexoes gerenciador,
										  Servico svcRemoto) throws ExcecaoParametroInvalido {
			
			super();
			this.gerenciador = gerenciador;
			this.svcRemoto = null;
			conSainte = null;
			conEntrante = null;
			finalizada = false;
			if (svcRemoto == null) {
				throw new ExcecaoParametroInvalido("COM009");
			}
			// atualizando a identificacao
			try {
				svcRemoto = this.gerenciador.netUtil.getServicoUnico(svcRemoto);
			} catch (Exception e2) { }
			this.svcRemoto = svcRemoto;		
			if (svcRemoto instanceof ServicoNomeado) {
				ServicoNomeado[] sn = new ServicoNomeado[]{(ServicoNomeado)svcRemoto};
				CacheServicosRemotosNomeados.atualizar(sn, SENTIDO_ENTRANTE);
				CacheServicosRemotosNomeados.atualizar(sn, SENTIDO_SAINTE);
			}
		} // construtor ThreadMantenedoraConexaoFixaLocal ___________________________


		/**
		 * cria uma conexao FIXA local para o servico remoto, no sentido
		 * informado. Caso o servico remoto informe seu nome, o cache de
		 * servicos nomeados eh atualizado.
		 * @param sentido sentido da conexao (1 = sainte, 2 = entrante)
		 * @return conexao fixa criada, null caso nao tenha sido possivel
		 * 		   cria-la.
		 */
		private synchronized ConexaoFixa criarConexaoFixaLocal(int sentido) {
			final String logMsg = logSrc +
				"$ThreadMantenedoraConexaoFixaLocal" +
				"::criarConexaoFixa() -> ";
			Conector conexao = null;
			InputStream entrada = null;
			OutputStream saida = null;
			// criando propriamente a conexao com o servico remoto
			Logger.println(logMsg + "estabelecendo conexao fixa " +
				sentidoToStr(sentido) +  " (local) com " +
				svcRemoto.toStrLog());
			try {
				// abrindo conexao
				conexao = gerenciador.estabelecerConexao(svcRemoto);
			} catch (Exception e) {
				Logger.println(logMsg + "erro criando/abrindo conexao fixa " +
					sentidoToStr(sentido) +  " (local) com " +
					svcRemoto.toStrLog());
				Logger.println(e);
				// abortando
				if (conexao != null) {
					try {
						// fechando conexao
						conexao.fechaConexao();
					} catch (Exception e3) {}
				}
				return null;
			}
			// faz pedido de conexao ao destino...
			boolean sucesso;
			String nomeRemoto = null;
			try {
				MsgSolicConexaoPermanente solic =
					new MsgSolicConexaoPermanente(
						sentido, MessagingConstants.getIdentServicoLocal());				
				entrada = conexao.getFluxoEntrada();
				saida = conexao.getFluxoSaida();
				TransmissorDeMensagens.transmiteMensagem(
					entrada, saida, solic, MSG_SINCRONA);
			} catch (Exception e) {
				Logger.println(logMsg + "erro enviando mensagem para " +
					svcRemoto.toStrLog());
				Logger.println(e);
				try {
					// fechando conexao
					conexao.fechaConexao();
				} catch (Exception e3) {}
				return null;
			}
			// recebendo resposta do servidor
			try {
				Mensagem msgResp = (Mensagem)
					TransmissorDeMensagens.recebeObjetoSerializado(entrada);
				// verificando o tipo da resposta
				if (msgResp instanceof MsgRespGenerica) {
					MsgRespGenerica mr = (MsgRespGenerica)msgResp;
					sucesso = mr.isSucesso();
					if (mr.getObjRet() != null) {
						// obtendo o nome remoto
						HashMap hm = (HashMap)mr.getObjRet();
						nomeRemoto = ((String)hm.get("NOME_SERVICO"));
					}
					Logger.println(logMsg + "nome recebido do svc remoto e' " +
						(nomeRemoto != null ? "'" + nomeRemoto + "'" : "nulo"));
				} else {
					RespostaMensagemInterna rmi = (RespostaMensagemInterna)msgResp;
					sucesso = rmi.isSucesso();
				}
			} catch (Exception e3) {
				Logger.println(logMsg + "erro recebendo resposta de " +
					svcRemoto.toStrLog());
				Logger.println(e3);
				try {
					// fechando conexao
					conexao.fechaConexao();
				} catch (Exception e4) {}
				return null;
			}
			if (!sucesso) {
				Logger.println(logMsg + "servico " +	svcRemoto.toStrLog() +
					" negou o pedido!");
				try {
					// fechando conexao
					conexao.fechaConexao();
				} catch (Exception e5) {}
				return null;
			}
			// temos a conexao fixa! Caso o nome remoto tenha sido recebido,
			// ele eh conferido com o do servico nomeado ou, se o servico
			// nao for nomeado, eh colocado no cache como servico nomeado
			if (nomeRemoto != null) {
				if (svcRemoto instanceof ServicoNomeado) {
					// verificando se possui o mesmo nome
					String nomeSvc = ((ServicoNomeado)svcRemoto).getNomeServico();
					if (!nomeRemoto.equals(nomeSvc)) {
						// temos discordancia na configuracao!
						Logger.println(logMsg + "Erro de configuracao " +
							"identificado! Nome svc remoto '" + nomeRemoto +
							"' difere do nome no svc da conexao fixa local '" +
							nomeSvc + "'");						
					}
				} else {
					// nomeando localmente
					ServicoNomeado sn = null;
					try {
						sn = new ServicoNomeado(svcRemoto.getHost(),
												svcRemoto.getIdentificadorServico(),
												nomeRemoto);
					} catch (Exception e) {}
					if (sn != null) {
						CacheServicosRemotosNomeados.atualizar(
								new ServicoNomeado[]{sn}, sentido);
					}
				}
			}			
			return new ConexaoFixa(conexao, svcRemoto, true, sentido);
		} // criarConexaoFixaLocal __________________________________________________


		/**
		 * finaliza o monitoramento local da conexao fixa, incluindo o fechamento
		 * das conexoes efetuadas.
		 */
		synchronized void finalizar() {			
			Logger.println(logSrc + "$ThreadMantenedoraConexaoFixaLocal" +
				"::finalizar() -> finalizando a thread mantenedora do " +
				"servico " + svcRemoto.toStrLog());
			finalizada = true;
			reset();
		} // finalizar _____________________________________________________________


		/**
		 * descadastra as conexoes e as coloca em null. Uma proxima rodada fara
		 * a re-criacao.
		 */
		synchronized void reset() {
			Logger.println(logSrc + "$ThreadMantenedoraConexaoFixaLocal" +
				"::reset() -> resetando a thread mantenedora do " +
				"servico " + svcRemoto.toStrLog());
			// eliminando o registro das conexoes
			gerenciador.descadastrarConexaoFixa(conSainte);
			conSainte = null;
			gerenciador.descadastrarConexaoFixa(conEntrante);
			conEntrante = null;			
		} // reset __________________________________________________________________


		/**
		 * run oficial do thread.
		 */
		public void run() {			
			synchronized (this) {
				while (!finalizada || (conSainte != null) || (conEntrante != null)) {
					fazerRondaPrincipal();
				}
			}
			synchronized(gerenciador.listaThreadsConexoesFixasLocaisPorServico) {
				gerenciador.listaThreadsConexoesFixasLocaisPorServico.remove(svcRemoto.toString());
			}
		} // run _____________________________________________________________________


		/**
		 * executa uma rodada do algoritmo do thread.
		 */
		private void fazerRondaPrincipal() {			
			final String logMsg =  logSrc + "$ThreadMantenedoraConexaoFixaLocal" +
				"::fazerRondaPrincipal() -> ";			
			// verificando se a conexao sainte existe
			if (!finalizada && ((conSainte == null) || (conSainte.getConector() == null))) {
				// cria uma conexao fixa sainte para o servico remoto
				conSainte = criarConexaoFixaLocal(SENTIDO_SAINTE);
				gerenciador.cadastrarConexaoFixaLocal(conSainte);
			}						
			// recriando a conexao entrante, se for o caso
			if (!finalizada && ((conEntrante == null) || (conEntrante.getConector() == null))) {
				Logger.println(logMsg + "conexao fixa entrante com " +
					svcRemoto.toStrLog());
				conEntrante = criarConexaoFixaLocal(SENTIDO_ENTRANTE);
				if (conEntrante != null) {
					// cadastrando a conexao entrante
					Thread t;
					synchronized(gerenciador.lockListasConexoesFixasEntrantes) {						
						gerenciador.listaConexoesFixasEntrantesPorConector.put(
							conEntrante.getConector(), conEntrante);
						gerenciador.listaConexoesFixasEntrantesPorServico.put(
							conEntrante.getServicoRemoto().toString(), conEntrante);
					}
					// criando thread para tratar as conexoes fixas entrantes
					try {
						t = gerenciador.getThreadConexaoEntrada(conEntrante.getConector(), true);
					} catch (ExcecaoNenhumaThreadDisponivel e3) {
						Logger.println(logMsg + "erro criando thread para tratar conexao" +
							"fixa entrante para " + svcRemoto.toStrLog());
						Logger.println(e3);
						t = null;
					}
					if (t == null) {
						// sem thread para tratar a conexao: desfazendo as conexoes
						reset();
					} else {
						t.start();
					}
				}
			}
			// aguardando a proxima rodada
			if (!finalizada) {
				try {
					wait(10000L);
				} catch (Exception e) {}
			}
		} // fazerRondaPrincipal ____________________________________________________
		
	} // ThreadMantenedoraConexaoFixaLocal ______________________________________


} // GerenciadorDeConexoes _____________________________________________________
