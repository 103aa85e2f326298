/*
 * Tests between node A, started in this process, and node B, a NoAuxiliar process whose handlers
 * report what they receive as events that the test waits for. The cases are: a synchronous reply
 * built by B's handler, with A's name as the origin; a failure reply when B has no handler; a
 * default reply for a message that B handles later from its queue; asynchronous messages arriving
 * in order and the outgoing queue emptying; a retry after the handler fails; queuing for a node
 * that is down until it starts; priority messages; and a direct file transfer connection. B runs
 * for the whole class and is stopped before A is finalized.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.messaging.NoAuxiliar.MsgAdiada;
import com.fensaro.services.communication.messaging.NoAuxiliar.MsgSemTratador;
import com.fensaro.services.communication.messaging.NoAuxiliar.MsgTeste;
import com.fensaro.services.communication.messaging.NoAuxiliar.Processo;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * O no' "A" deste processo troca mensagens com o no' "B" de outro processo.
 */
public class MensagensEntreNosTest {

	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static Processo noB;

	private static Servico b;

	@BeforeClass
	public static void iniciar() throws Exception {
		NoAuxiliar.iniciarNo(NoAuxiliar.portaLivre(), "A", pasta.newFolder("A"), 50);
		int porta = NoAuxiliar.portaLivre();
		// b names B by "localhost", while iniciarNo binds B to 127.0.0.1.
		b = NoAuxiliar.servico(porta);
		// The Processo constructor returns only after B reports "pronto", so B is started before
		// any test runs.
		noB = new Processo("" + porta, "B", pasta.newFolder("B").getPath());
	}

	@AfterClass
	public static void finalizar() throws Exception {
		noB.parar();
		ControladorDeMensagens.finalizar();
	}

	@Test
	public void sincronaTrazARespostaDoTratadorComOrigemNomeada() throws Exception {
		MsgTeste resp = (MsgTeste)ControladorDeMensagens.enviarMensagemSincrona(b, new MsgTeste("ola"));
		// B upper-cases the text and appends the origin, which is A's name: "ola" gives "OLA|A".
		assertEquals("OLA|A", resp.texto);
	}

	@Test
	public void sincronaSemTratadorRespondeFalha() throws Exception {
		MsgRespGenerica resp = (MsgRespGenerica)ControladorDeMensagens.enviarMensagemSincrona(b,
			new MsgSemTratador());
		// B has no handler for MsgSemTratador, so it replies with a MsgRespGenerica whose
		// isSucesso is false instead of the caller getting an error.
		assertFalse(resp.isSucesso());
	}

	@Test
	public void sincronaTratadaComoNaoImediataRecebeRespostaPadraoEVaiPelaFila() throws Exception {
		MsgTeste resp = (MsgTeste)ControladorDeMensagens.enviarMensagemSincrona(b, new MsgAdiada("x"));
		// B registered "padrao" as the default reply for MsgAdiada. The real handling happens
		// later from B's queue and shows up as the "adiada" event.
		assertEquals("padrao", resp.texto);
		noB.esperar("adiada:x|A");
	}

	@Test
	public void assincronasChegamEmOrdemEAFilaDeSaidaEsvazia() throws Exception {
		for (int i = 1; i <= 3; i++) {
			ControladorDeMensagens.enviarMensagemAssincrona(b, new MsgTeste("m" + i));
		}
		for (int i = 1; i <= 3; i++) {
			// esperar skips events that do not match the prefix, so comparing the whole text in
			// this loop checks that the messages arrive in order m1, m2, m3.
			assertEquals("nao-imediata:m" + i + "|A", noB.esperar("nao-imediata:m"));
		}
		// A tira a mensagem da fila ao receber o codigo de B, ao mesmo tempo que B a trata
		for (int i = 0; i < 100 && ControladorDeMensagens.getQuantidadeMensagens(b) > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, ControladorDeMensagens.getQuantidadeMensagens(b));
	}

	@Test
	public void tratadorQueFalhaDeixaAMensagemNaFilaDeEntradaAteSerTratada() throws Exception {
		ControladorDeMensagens.enviarMensagemAssincrona(b, new MsgTeste("falha1"));
		// The first time B sees each "falha" text, its handler throws and records the text. The
		// message stays queued and the second attempt succeeds.
		noB.esperar("falhou:falha1");
		noB.esperar("nao-imediata:falha1|A");
	}

	@Test
	public void assincronaParaNoForaFicaNaFilaEEhEntregueQuandoEleSobe() throws Exception {
		int porta = NoAuxiliar.portaLivre();
		Servico c = NoAuxiliar.servico(porta);
		// Nothing listens on this free port, so the message can only wait in A's outgoing queue.
		ControladorDeMensagens.enviarMensagemAssincrona(c, new MsgTeste("espera"));
		Thread.sleep(500);
		// After half a second the message must still be queued, not dropped after failed attempts.
		assertEquals(1, ControladorDeMensagens.getQuantidadeMensagens(c));
		// C starts on the port the message was waiting for, and A must then deliver the message.
		Processo noC = new Processo("" + porta, "C", pasta.newFolder("C").getPath());
		try {
			noC.esperar("nao-imediata:espera|A");
		} finally {
			noC.parar();
		}
	}

	@Test
	public void prioritariaVaiParaORepositorioDoDestino() throws Exception {
		ControladorDeMensagens.enviarMensagemPrioritaria(b, new MsgTeste("urgente"));
		// B's main loop polls obterMensagemPrioritaria and reports each priority message with its
		// origin service.
		noB.esperar("prioritaria:urgente|A");
		try {
			// A priority message to a node that is down must fail at once with COM002 instead of
			// being queued.
			ControladorDeMensagens.enviarMensagemPrioritaria(NoAuxiliar.servico(NoAuxiliar.portaLivre()),
				new MsgTeste("perdida"));
			fail("no' fora aceitou a mensagem");
		} catch (ExcecaoComunicacao e) {
			assertEquals("COM002", e.getCodigo());
		}
	}

	@Test
	public void conexaoDiretaDeTransferenciaLevaBytesNosDoisSentidos() throws Exception {
		GerenciadorDeConexoes ger = ControladorDeMensagens.getGerenciadorDeConexoes();
		ConexaoTransfArquivos con = ger.criarConexaoTransfArquivos(b,
			ConstantesTransfArquivos.TIPO_CONEXAO_CMD, 7, 0, 0);
		// The 7 comes back in the reply as the remote session id that B's end of the connection
		// records, so the result is "abc|eco|7".
		assertEquals("abc|eco|7", NoAuxiliar.ecoar(b, con, "abc"));
		// With no node on the port, creating the connection must return null rather than throw.
		assertNull(ger.criarConexaoTransfArquivos(NoAuxiliar.servico(NoAuxiliar.portaLivre()),
			ConstantesTransfArquivos.TIPO_CONEXAO_CMD, 8, 0, 0));
	}
}
