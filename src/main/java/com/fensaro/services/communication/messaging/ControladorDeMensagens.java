package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.GerenciadorDeAcesso;
import com.fensaro.services.communication.access.TratadorDeConexoesDeEntrada;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * O no' de mensagens deste processo: inicia o servidor, as filas e as threads
 * de controle, e oferece as chamadas da aplicacao.
 */
public final class ControladorDeMensagens implements ConstMessaging, ConstantesLocais {

	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ControladorDeMensagens.class);

	/**
	 * separador das partes do nome de uma fila.
	 */
	private static final String SEP_FILA = "@";

	private static GerenciadorDeConexoes gerenciador = null;

	private static AgrupamentoFilasDeMensagens filaSaida = null;

	private static RepositorioDeMensagens repPrioridades = null;

	private static ThreadControleFilaEntrada threadControleFilaEntrada = null;

	private static ThreadControleFilaSaida threadControleFilaSaida = null;

	/**
	 * Chave: Class (classe da mensagem)
	 * Valor: TratadorDeMensagensImediatas
	 */
	private static Hashtable tratadoresImediatos = new Hashtable();

	/**
	 * Chave: Class (classe da mensagem)
	 * Valor: TratadorDeMensagensNaoImediatas
	 */
	private static Hashtable tratadoresNaoImediatos = new Hashtable();

	private static ListaTratamentoNaoImediatoMsgImediatas listaTratamentoNaoImediato =
		new ListaTratamentoNaoImediatoMsgImediatas();

	private ControladorDeMensagens() {
	}

	/**
	 * inicia o no' de mensagens.
	 * @param svcLocal servico local (no TCP/IP, o identificador eh a porta).
	 * @param nomeSvcLocal nome logico do servico local, ou null.
	 * @param config tipoAcesso [TCPIP], dirFilas [filas], maxNumMsgEntrada
	 *		  [50; 0 = sem servidor, com conexoes fixas locais],
	 *		  servidorOpcional [false], tempoEspera [30000 ms], maxTentativas
	 *		  [3], timeoutConexao [10000 ms], timeoutMsgSincrona [30000 ms],
	 *		  autenticacao [Msg 1.0 (CSI)] (o mesmo em todos os nos).
	 */
	public static synchronized void iniciar(Servico svcLocal, String nomeSvcLocal,
		Properties config) throws ExcecaoComunicacao {
		String tipoAcesso = config.getProperty("tipoAcesso", "TCPIP");
		String dirFilas = config.getProperty("dirFilas", "filas");
		int tempoEspera = obterInteiro(config, "tempoEspera", 30000);
		MessagingConstants.identServicoLocal = svcLocal.getIdentificadorServico();
		MessagingConstants.timeoutMsgSincrona = obterInteiro(config, "timeoutMsgSincrona", 30000);
		MessagingConstants.autenticacao = config.getProperty("autenticacao",
			"Msg " + VERSAO_MSG + " (CSI)");

		AgrupamentoFilasDeMensagens filaEntrada =
			new AgrupamentoFilasDeMensagens(dirFilas + File.separator + "entrada");
		filaSaida = new AgrupamentoFilasDeMensagens(dirFilas + File.separator + "saida");
		repPrioridades = new RepositorioDeMensagens();
		threadControleFilaEntrada = new ThreadControleFilaEntrada(filaEntrada, tempoEspera);
		TratadorDeConexoesDeEntrada tratador = new TratadorDeConexoesDeEntrada() {
			public Thread getThreadConexaoEntrada(Conector conexao)
				throws ExcecaoNenhumaThreadDisponivel {
				return gerenciador.getThreadConexaoEntrada(conexao, false);
			}
		};
		gerenciador = new GerenciadorDeConexoes(tipoAcesso,
			GerenciadorDeAcesso.getInstanciaNetUtil(tipoAcesso), svcLocal, nomeSvcLocal,
			obterInteiro(config, "maxNumMsgEntrada", 50), tratador, threadControleFilaEntrada,
			repPrioridades, null,
			Boolean.valueOf(config.getProperty("servidorOpcional")).booleanValue());
		threadControleFilaSaida = new ThreadControleFilaSaida(filaSaida, tipoAcesso,
			obterInteiro(config, "timeoutConexao", 10000), tempoEspera,
			obterInteiro(config, "maxTentativas", 3), gerenciador);
		threadControleFilaEntrada.start();
		threadControleFilaSaida.start();
		Logger.println(logSrc + "::iniciar() -> no' " + svcLocal.toStrLog() + " iniciado");
	}

	private static int obterInteiro(Properties config, String chave, int padrao) {
		String valor = config.getProperty(chave);
		return (valor == null) ? padrao : Integer.parseInt(valor.trim());
	}

	/**
	 * finaliza o no': o servidor, as conexoes fixas locais e as threads de
	 * controle das filas.
	 */
	public static synchronized void finalizar() {
		gerenciador.finalizar();
		threadControleFilaEntrada.finalizar();
		threadControleFilaSaida.finalizar();
		Logger.println(logSrc + "::finalizar() -> no' finalizado");
	}

	public static GerenciadorDeConexoes getGerenciadorDeConexoes() {
		return gerenciador;
	}

	/**
	 * cadastra o tratador das mensagens sincronas da classe informada.
	 */
	public static void cadastrarTratadorMsgImediatas(Class classeMsg,
		TratadorDeMensagensImediatas tratador) {
		tratadoresImediatos.put(classeMsg, tratador);
	}

	/**
	 * cadastra o tratador das mensagens assincronas da classe informada.
	 */
	public static void cadastrarTratadorMsgNaoImediatas(Class classeMsg,
		TratadorDeMensagensNaoImediatas tratador) {
		tratadoresNaoImediatos.put(classeMsg, tratador);
	}

	static TratadorDeMensagensImediatas obterTratadorMsgImediatas(Class classeMsg) {
		return (TratadorDeMensagensImediatas)tratadoresImediatos.get(classeMsg);
	}

	/**
	 * retorna o tratador cadastrado para a classe ou, se nao houver, o da
	 * lista de tratamento nao imediato de mensagens imediatas.
	 */
	static TratadorDeMensagensNaoImediatas obterTratadorMsgNaoImediatas(Class classeMsg) {
		TratadorDeMensagensNaoImediatas tratador =
			(TratadorDeMensagensNaoImediatas)tratadoresNaoImediatos.get(classeMsg);
		return (tratador != null) ? tratador : listaTratamentoNaoImediato.obterTratadorMsg(classeMsg);
	}

	public static ListaTratamentoNaoImediatoMsgImediatas obterListaTratamentoNaoImediatoMsgImediatas() {
		return listaTratamentoNaoImediato;
	}

	/**
	 * envia uma mensagem sincrona e retorna a resposta do destino.
	 */
	public static Mensagem enviarMensagemSincrona(Servico destino, Mensagem msg)
		throws ExcecaoComunicacao {
		return transmitir(destino, msg, MSG_SINCRONA);
	}

	/**
	 * envia de imediato uma mensagem prioritaria, que o destino guarda no seu
	 * repositorio de prioridades.
	 */
	public static void enviarMensagemPrioritaria(Servico destino, Mensagem msg)
		throws ExcecaoComunicacao {
		transmitir(destino, msg, MSG_PRIORITARIA);
	}

	private static Mensagem transmitir(Servico destino, Mensagem msg, int tipo)
		throws ExcecaoComunicacao {
		Conector conector = gerenciador.alocarConexaoSainte(destino);
		boolean erro = true;
		try {
			conector.setTimeout(MessagingConstants.getTimeoutMsgSincrona());
			TransmissorDeMensagens.transmiteMensagem(conector.getFluxoEntrada(),
				conector.getFluxoSaida(), msg, tipo);
			Object resp = null;
			if (tipo == MSG_SINCRONA) {
				resp = TransmissorDeMensagens.recebeObjetoSerializado(conector.getFluxoEntrada());
			}
			erro = false;
			if (resp instanceof Integer) {
				// o destino respondeu com um codigo de erro
				throw new ExcecaoComunicacao("COM007", resp.toString(), null);
			}
			return (Mensagem)resp;
		} catch (IOException e) {
			throw new ExcecaoComunicacao("COM008", e);
		} catch (ClassNotFoundException e) {
			throw new ExcecaoComunicacao("COM008", e);
		} finally {
			gerenciador.desalocarConexaoSainte(conector, erro);
		}
	}

	/**
	 * coloca a mensagem na fila de saida do destino; a thread de controle da
	 * fila de saida a envia.
	 */
	public static void enviarMensagemAssincrona(Servico destino, Mensagem msg)
		throws ExcecaoComunicacao {
		Servico servico = gerenciador.getNetUtil().getServicoUnico(destino);
		String nomeFila = servicoToNomeFila(servico);
		filaSaida.habilitarMensagem(nomeFila, filaSaida.inserirMensagem(nomeFila, msg, servico));
		threadControleFilaSaida.notificacaoMensagem();
	}

	/**
	 * retira a mensagem prioritaria recebida mais antiga, com a sua origem, ou
	 * retorna null se nao houver.
	 */
	public static MensagemFila obterMensagemPrioritaria() {
		return repPrioridades.retirarMensagem();
	}

	public static long getQuantidadeMensagens(Servico servico) throws ExcecaoComunicacao {
		return filaSaida.getQuantidadeMensagens(nomeFilaSaida(servico));
	}

	public static boolean isMensagemNaFila(Servico servico, Class classeMsg, String chave)
		throws ExcecaoComunicacao {
		return filaSaida.isMensagemNaFila(nomeFilaSaida(servico), classeMsg, chave);
	}

	/**
	 * remove de todas as filas de saida as mensagens da classe informada.
	 */
	public static void removerMensagensTipo(Class tipo) throws ExcecaoComunicacao {
		filaSaida.removerMensagensTipo(tipo);
	}

	public static void limparFila(Servico servico) throws ExcecaoComunicacao {
		filaSaida.limparFila(nomeFilaSaida(servico));
	}

	/**
	 * passa as mensagens pendentes para um servico a outro servico.
	 */
	public static void renomearFila(Servico servico, Servico novoServico)
		throws ExcecaoComunicacao {
		filaSaida.renomearFila(nomeFilaSaida(servico), nomeFilaSaida(novoServico));
	}

	private static String nomeFilaSaida(Servico servico) throws ExcecaoImpossivelEncontrarHost {
		return servicoToNomeFila(gerenciador.getNetUtil().getServicoUnico(servico));
	}

	/**
	 * inclui os servicos com os quais este no' (sem servidor) mantem conexoes
	 * fixas.
	 */
	public static void incluirSvcsConFixasLocais(Servico[] servicos)
		throws ExcecaoParametroInvalido {
		gerenciador.incluirSvcsConFixasLocais(servicos);
	}

	/**
	 * retorna o nome da fila de um servico: "S@host@id" ou, para um servico
	 * nomeado, "N@nome@host@id", com as partes codificadas para nome de
	 * arquivo.
	 */
	static String servicoToNomeFila(Servico servico) {
		String nome = codificar(servico.getHost().getEndereco()) + SEP_FILA +
			codificar(servico.getIdentificadorServico());
		if (servico instanceof ServicoNomeado) {
			return "N" + SEP_FILA + codificar(((ServicoNomeado)servico).getNomeServico()) +
				SEP_FILA + nome;
		}
		return "S" + SEP_FILA + nome;
	}

	/**
	 * retorna o servico de uma fila (inverso de servicoToNomeFila()).
	 * @param sentido sentido da fila (1 = saida, 2 = entrada)
	 * @throws ExcecaoParametroInvalido se o nome nao for de uma fila.
	 */
	static Servico nomeFilaToServico(String nomeFila, int sentido)
		throws ExcecaoParametroInvalido {
		String[] partes = nomeFila.split(SEP_FILA, -1);
		try {
			if (partes.length == 3 && partes[0].equals("S")) {
				return new Servico(new Host(decodificar(partes[1])), decodificar(partes[2]));
			}
			if (partes.length == 4 && partes[0].equals("N")) {
				return new ServicoNomeado(new Host(decodificar(partes[2])),
					decodificar(partes[3]), decodificar(partes[1]));
			}
		} catch (Exception e) {
			// codificacao invalida
		}
		Logger.println(logSrc + "::nomeFilaToServico() -> fila " +
			(sentido == SENTIDO_SAINTE ? "de saida" : "de entrada") + " invalida: '" +
			nomeFila + "'");
		throw new ExcecaoParametroInvalido("COM117");
	}

	private static String codificar(String texto) {
		try {
			return URLEncoder.encode(texto, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	private static String decodificar(String texto) throws UnsupportedEncodingException {
		return URLDecoder.decode(texto, "UTF-8");
	}

	/**
	 * tratamento interno dos pedidos de conexao fixa e de conexao de
	 * transferencia de arquivos.
	 * @return a resposta ao solicitante.
	 */
	static Mensagem tratarMensagemInterna(Servico origem, MensagemInterna mi) {
		Mensagem msg = mi.getMensagem();
		Conector conector = mi.getConector();
		if (msg instanceof MsgSolicConexaoPermanente) {
			// o sentido eh o do solicitante
			int sentido = 3 - ((MsgSolicConexaoPermanente)msg).getSentido();
			boolean ok = gerenciador.cadastrarConexaoFixaRemota(
				new ConexaoFixa(conector, origem, false, sentido));
			HashMap ret = new HashMap();
			ret.put("NOME_SERVICO", gerenciador.getNomeSvcLocal());
			return new MsgRespGenerica(ok, ret);
		}
		MsgSolicConexaoTransfArquivos solic = (MsgSolicConexaoTransfArquivos)msg;
		if (solic instanceof MsgSolicConexaoTransfArquivosDireta &&
			((MsgSolicConexaoTransfArquivosDireta)solic).isRespReversa()) {
			// resposta a um pedido reverso feito por este no'
			gerenciador.setConectorConexaoReversaTransfArquivos(origem,
				solic.getIdSessaoOrigem(), conector);
			return new RespostaSolicConexaoTransfArquivos(true, true, solic.getIdSessaoDestino());
		}
		long idSessao = GerenciadorSessoesTransfArquivos.criarSessao();
		if (solic instanceof MsgSolicConexaoTransfArquivosDireta) {
			GerenciadorSessoesTransfArquivos.registrarConexao(idSessao, new ConexaoTransfArquivos(
				conector, origem, solic.getTipo(), solic.getIdSessaoOrigem()));
			return new RespostaSolicConexaoTransfArquivos(true, true, idSessao);
		}
		// pedido reverso: este no' abre a conexao direta para a origem
		ConexaoTransfArquivos conexao = gerenciador.criarConexaoTransfArquivosDireta(origem,
			solic.getTipo(), idSessao, solic.getIdSessaoOrigem(), solic.getIdSessaoCmdOrigem(), true);
		if (conexao != null) {
			GerenciadorSessoesTransfArquivos.registrarConexao(idSessao, conexao);
		}
		return new RespostaSolicConexaoTransfArquivos(conexao != null, false, idSessao);
	}
}
