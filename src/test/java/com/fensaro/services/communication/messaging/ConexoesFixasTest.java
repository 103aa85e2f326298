package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.messaging.NoAuxiliar.MsgTeste;
import com.fensaro.services.communication.messaging.NoAuxiliar.Processo;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * O no' "S" deste processo tem servidor; os nos "C" e "D" de outros processos
 * nao tem e mantem conexoes fixas com S: C configurado com o nome de S, D
 * apenas com o seu host e porta.
 */
public class ConexoesFixasTest {

	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();

	private static Processo noC;

	private static Processo noD;

	private static Servico c;

	private static String respostaC;

	private static String respostaD;

	@BeforeClass
	public static void iniciar() throws Exception {
		ControladorDeMensagens.cadastrarTratadorMsgImediatas(MsgTeste.class,
			(origem, msg) -> new MsgTeste(((MsgTeste)msg).texto.toUpperCase() + "|" + origem));
		int porta = NoAuxiliar.portaLivre();
		NoAuxiliar.iniciarNo(porta, "S", pasta.newFolder("S"), 50);
		noC = new Processo("" + NoAuxiliar.portaLivre(), "C", pasta.newFolder("C").getPath(),
			"" + porta, "S", "true");
		noD = new Processo("" + NoAuxiliar.portaLivre(), "D", pasta.newFolder("D").getPath(),
			"" + porta, "S", "false");
		c = new ServicoNomeado(new Host(""), "", "C");
		respostaC = noC.esperar("resposta:");
		respostaD = noD.esperar("resposta:");
		// C abre a conexao fixa sainte antes da que S usa para alcanca-lo
		for (int i = 0; i < 100 && !ControladorDeMensagens.getGerenciadorDeConexoes()
			.isSvcConexaoFixaSainteRemota(c); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void finalizar() throws Exception {
		noC.parar();
		noD.parar();
		ControladorDeMensagens.finalizar();
	}

	@Test
	public void noSemServidorEnviaPelaConexaoFixaERecebePeloNome() throws Exception {
		// C so' envia a S pela conexao fixa, obrigatoria para S
		assertEquals("resposta:DE C|C", respostaC);
		MsgTeste resp = (MsgTeste)ControladorDeMensagens.enviarMensagemSincrona(c, new MsgTeste("ola"));
		assertEquals("OLA|S", resp.texto);
	}

	@Test
	public void noConfiguradoSemNomeAprendeONomeDeS() throws Exception {
		// D envia a S apenas pelo nome, aprendido na resposta ao pedido de conexao fixa
		assertEquals("resposta:DE D|D", respostaD);
	}

	@Test
	public void assincronaChegaPelaConexaoFixa() throws Exception {
		ControladorDeMensagens.enviarMensagemAssincrona(c, new MsgTeste("fixa"));
		noC.esperar("nao-imediata:fixa|S");
	}

	@Test
	public void conexaoReversaDeTransferenciaLevaBytesNosDoisSentidos() throws Exception {
		ConexaoTransfArquivos con = ControladorDeMensagens.getGerenciadorDeConexoes()
			.criarConexaoTransfArquivos(c, ConstantesTransfArquivos.TIPO_CONEXAO_DAD, 5, 0, 0);
		assertEquals("xyz|eco|5", NoAuxiliar.ecoar(c, con, "xyz"));
	}
}
