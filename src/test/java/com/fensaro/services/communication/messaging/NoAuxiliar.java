package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.messaging.filetransfer.GerenciadorSessoesTransfArquivos;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * O segundo no' dos testes, em outro processo (o no' eh estatico por
 * processo). Registra tratadores que relatam o que recebem em linhas
 * "EVENTO ..." na saida de erro; o log vai para target/no-PORTA.log.
 *
 * Argumentos: porta nome dirFilas [portaFixa nomeFixo configNomeada]. Com
 * portaFixa, o no' nao tem servidor, mantem conexoes fixas com o no' da
 * portaFixa e lhe envia uma mensagem sincrona (pelo servico, se configNomeada,
 * senao so' pelo nome), relatando a resposta.
 */
public class NoAuxiliar {

	public static class MsgTeste extends Mensagem {
		final String texto;

		public MsgTeste(String texto) {
			this.texto = texto;
		}
	}

	/** tratada como nao imediata no no' auxiliar. */
	public static class MsgAdiada extends MsgTeste {
		public MsgAdiada(String texto) {
			super(texto);
		}
	}

	/** sem tratador no no' auxiliar. */
	public static class MsgSemTratador extends Mensagem {
	}

	private static HashSet falhas = new HashSet();

	public static void main(String[] args) throws Exception {
		ControladorDeMensagens.cadastrarTratadorMsgImediatas(MsgTeste.class, (origem, msg) -> {
			String texto = ((MsgTeste)msg).texto;
			if (texto.startsWith("sessao:")) {
				return ecoarSessao(texto.split(":"));
			}
			return new MsgTeste(texto.toUpperCase() + "|" + origem);
		});
		ControladorDeMensagens.cadastrarTratadorMsgNaoImediatas(MsgTeste.class, (origem, msg) -> {
			String texto = ((MsgTeste)msg).texto;
			if (texto.startsWith("falha") && falhas.add(texto)) {
				evento("falhou:" + texto);
				throw new IllegalStateException(texto);
			}
			evento("nao-imediata:" + texto + "|" + origem);
		});
		ControladorDeMensagens.obterListaTratamentoNaoImediatoMsgImediatas().incluirTratamento(
			MsgAdiada.class, (origem, msg) -> evento("adiada:" + ((MsgTeste)msg).texto + "|" + origem),
			new MsgTeste("padrao"));
		boolean fixo = args.length > 3;
		iniciarNo(Integer.parseInt(args[0]), args[1], new File(args[2]), fixo ? 0 : 50);
		evento("pronto");
		if (fixo) {
			Servico s = new Servico(new Host("127.0.0.1"), args[3]);
			boolean nomeada = Boolean.parseBoolean(args[5]);
			ControladorDeMensagens.incluirSvcsConFixasLocais(new Servico[] {
				nomeada ? new ServicoNomeado(s.getHost(), args[3], args[4]) : s});
			Servico destino = nomeada ? s : new ServicoNomeado(new Host(""), "", args[4]);
			while (true) {
				try {
					Mensagem resp = ControladorDeMensagens.enviarMensagemSincrona(destino,
						new MsgTeste("de " + args[1]));
					evento("resposta:" + ((MsgTeste)resp).texto);
					break;
				} catch (Exception e) {
					// conexoes fixas ainda nao estabelecidas
					Thread.sleep(100);
				}
			}
		}
		while (true) {
			MensagemFila m = ControladorDeMensagens.obterMensagemPrioritaria();
			if (m != null) {
				evento("prioritaria:" + ((MsgTeste)m.getMensagem()).texto + "|" + m.getServico());
			} else {
				Thread.sleep(50);
			}
		}
	}

	/** devolve os bytes lidos da conexao da sessao "sessao:ID:N". */
	private static Mensagem ecoarSessao(String[] partes) {
		ConexaoTransfArquivos con =
			GerenciadorSessoesTransfArquivos.retirarConexao(Long.parseLong(partes[1]));
		try {
			byte[] dados = new byte[Integer.parseInt(partes[2])];
			new DataInputStream(con.getConector().getFluxoEntrada()).readFully(dados);
			con.getConector().getFluxoSaida().write(dados);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return new MsgTeste("eco|" + con.getIdSessaoRemota());
	}

	private static void evento(String texto) {
		System.err.println("EVENTO " + texto);
	}

	/** inicia o no' deste processo com tempos curtos. */
	static void iniciarNo(int porta, String nome, File dirFilas, int maxNumMsgEntrada)
		throws Exception {
		Properties config = new Properties();
		config.setProperty("dirFilas", dirFilas.getPath());
		config.setProperty("maxNumMsgEntrada", "" + maxNumMsgEntrada);
		config.setProperty("tempoEspera", "300");
		config.setProperty("maxTentativas", "2");
		config.setProperty("timeoutConexao", "2000");
		config.setProperty("timeoutMsgSincrona", "5000");
		ControladorDeMensagens.iniciar(new Servico(new Host("127.0.0.1"), "" + porta), nome, config);
	}

	static int portaLivre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * espera a porta ficar livre: o socket do servidor so' eh fechado quando a
	 * thread bloqueada no accept acorda.
	 */
	public static void esperarPortaLivre(int porta) throws Exception {
		for (int i = 0; ; i++) {
			try {
				new ServerSocket(porta).close();
				return;
			} catch (BindException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	static Servico servico(int porta) throws Exception {
		return new Servico(new Host("localhost"), "" + porta);
	}

	/** eco pela conexao de transferencia: escreve, pede o eco ao no' e le. */
	static String ecoar(Servico no, ConexaoTransfArquivos con, String texto) throws Exception {
		Conector conector = con.getConector();
		conector.getFluxoSaida().write(texto.getBytes());
		Mensagem resp = ControladorDeMensagens.enviarMensagemSincrona(no, new MsgTeste(
			"sessao:" + con.getIdSessaoRemota() + ":" + texto.length()));
		byte[] dados = new byte[texto.length()];
		new DataInputStream(conector.getFluxoEntrada()).readFully(dados);
		return new String(dados) + "|" + ((MsgTeste)resp).texto;
	}

	/** o processo de um no' auxiliar. */
	static class Processo {
		private final Process processo;
		private final LinkedBlockingQueue eventos = new LinkedBlockingQueue();

		Processo(String... args) throws Exception {
			String[] cmd = new String[4 + args.length];
			cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			cmd[1] = "-cp";
			cmd[2] = System.getProperty("java.class.path");
			cmd[3] = NoAuxiliar.class.getName();
			System.arraycopy(args, 0, cmd, 4, args.length);
			processo = new ProcessBuilder(cmd)
				.redirectOutput(new File("target", "no-" + args[0] + ".log")).start();
			Thread leitor = new Thread(() -> {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(processo.getErrorStream()));
					for (String l = r.readLine(); l != null; l = r.readLine()) {
						if (l.startsWith("EVENTO ")) {
							eventos.add(l.substring(7));
						}
					}
				} catch (Exception e) {
					// processo terminado
				}
			});
			leitor.setDaemon(true);
			leitor.start();
			esperar("pronto");
		}

		/** espera o proximo evento que comeca com o prefixo. */
		String esperar(String prefixo) throws InterruptedException {
			long fim = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < fim) {
				String e = (String)eventos.poll(fim - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (e != null && e.startsWith(prefixo)) {
					return e;
				}
			}
			fail("sem evento '" + prefixo + "'");
			return null;
		}

		void parar() throws InterruptedException {
			processo.destroy();
			processo.waitFor();
		}
	}
}
