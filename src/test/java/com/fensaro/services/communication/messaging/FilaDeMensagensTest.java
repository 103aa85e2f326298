/*
 * Tests of AgrupamentoFilasDeMensagens over a temporary directory, where each queue is a subfolder
 * of the same name. inserirMensagem stores a message disabled. Only after habilitarMensagem can it
 * be read, removed or found by key. The tests cover reading and removal, survival when a new
 * grouping is built over the same directory even if the control file is missing or damaged, lookup
 * by key, removal by type, and renaming and clearing a queue.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.messaging.NoAuxiliar.MsgAdiada;
import com.fensaro.services.communication.messaging.NoAuxiliar.MsgTeste;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Filas persistentes, pelo agrupamento de filas que o no' usa.
 */
public class FilaDeMensagensTest {

	/** mensagem identificada pela sua chave. */
	public static class MsgChave extends MsgTeste implements MensagemIdentificada {
		/**
		 * The text is also the key, so isMensagemNaFila looks up the message by that text.
		 */
		public MsgChave(String texto) {
			super(texto);
		}

		public String getChave() {
			return texto;
		}
	}

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private AgrupamentoFilasDeMensagens filas;

	private Servico servico;

	@Before
	public void criar() throws Exception {
		// The rule gives each test an empty folder, so every grouping starts with no queues.
		filas = new AgrupamentoFilasDeMensagens(pasta.getRoot().getPath());
		servico = new Servico(new Host("127.0.0.1"), "5001");
	}

	/**
	 * Helper that inserts and enables a message, making it visible at once. It returns the id that
	 * the grouping assigned.
	 */
	private long inserir(String fila, Mensagem msg) throws Exception {
		long id = filas.inserirMensagem(fila, msg, servico);
		filas.habilitarMensagem(fila, id);
		return id;
	}

	/**
	 * Returns the text of the first enabled message. The cast assumes that every message in the
	 * queue is a MsgTeste.
	 */
	private String primeira(String fila) throws Exception {
		return ((MsgTeste)filas.buscarPrimeiraMensagem(fila).getMensagem()).texto;
	}

	@Test
	public void mensagemHabilitadaEhLidaERemovidaEDesabilitadaNaoSai() throws Exception {
		inserir("f", new MsgTeste("a"));
		assertEquals("a", primeira("f"));
		// The service given at insertion is stored with the message and returned with it.
		assertEquals(servico.toString(), filas.buscarPrimeiraMensagem("f").getServico().toString());
		filas.removerPrimeiraMensagem("f");
		// After its only message is removed, the queue is no longer listed as available.
		assertFalse(filas.buscarListaFilasDisponiveis().hasMoreElements());
		filas.inserirMensagem("f", new MsgTeste("b"), servico);
		try {
			// A disabled first message is neither delivered nor skipped: reading it raises
			// ExcecaoMensagemDesabilitada.
			filas.buscarPrimeiraMensagem("f");
			fail("mensagem desabilitada entregue");
		} catch (FilaDeMensagens.ExcecaoMensagemDesabilitada e) {
			// esperado
		}
		try {
			filas.removerPrimeiraMensagem("f");
			fail("mensagem desabilitada removida");
		} catch (ExcecaoObjetoInexistente e) {
			assertEquals("COM072", e.getCodigo());
		}
		// um diretorio no nome habilitado impede a renomeacao: a mensagem segue desabilitada
		long id = filas.inserirMensagem("g", new MsgChave("k"), servico);
		// The file of an enabled message is named by its id, padded with zeros to 20 digits and
		// given the extension .dat; id 7 gives g/00000000000000000007.dat.
		new File(pasta.getRoot(), "g" + File.separator + String.format("%020d.dat", id)).mkdir();
		try {
			filas.habilitarMensagem("g", id);
			fail("habilitacao sem renomear o arquivo");
		} catch (ExcecaoErroAcessoFila e) {
			// When enabling fails, the message stays hidden from lookup by key.
			assertFalse(filas.isMensagemNaFila("g", MsgChave.class, "k"));
		}
	}

	@Test
	public void mensagensSobrevivemAoReinicioMesmoSemArquivoDeControle() throws Exception {
		inserir("f", new MsgTeste("a"));
		inserir("f", new MsgTeste("b"));
		File controle = new File(pasta.getRoot(), "f" + File.separator + "!control.dat");
		// There are three rounds, each reloading the directory: first with the control file
		// intact, then with it deleted, then with it replaced by three bytes. Every round must
		// still list "f" with both messages, in the order they were inserted.
		for (int i = 0; i < 3; i++) {
			if (i == 1) {
				controle.delete();
			} else if (i == 2) {
				try (FileOutputStream fos = new FileOutputStream(controle)) {
					fos.write(new byte[] {1, 2, 3});
				}
			}
			filas = new AgrupamentoFilasDeMensagens(pasta.getRoot().getPath());
			assertEquals(Collections.singletonList("f"),
				Collections.list(filas.buscarListaFilasDisponiveis()));
			assertEquals(2, filas.getQuantidadeMensagens("f"));
			assertEquals("a", primeira("f"));
		}
		// After reloading, removal still works in order: "b" becomes first, and the queue ends
		// empty.
		filas.removerPrimeiraMensagem("f");
		assertEquals("b", primeira("f"));
		filas.removerPrimeiraMensagem("f");
		assertEquals(0, filas.getQuantidadeMensagens("f"));
	}

	@Test
	public void administracaoDaFila() throws Exception {
		long id = filas.inserirMensagem("f", new MsgChave("k"), servico);
		// Before it is enabled, the message is not found even by its own key.
		assertFalse(filas.isMensagemNaFila("f", MsgChave.class, "k"));
		filas.habilitarMensagem("f", id);
		assertTrue(filas.isMensagemNaFila("f", MsgChave.class, "k"));
		assertFalse(filas.isMensagemNaFila("f", MsgChave.class, "j"));
		inserir("f", new MsgTeste("t"));
		inserir("f", new MsgAdiada("subclasse"));
		// Only exact instances of MsgTeste go. MsgChave "k" and MsgAdiada "subclasse", both
		// subclasses, stay, as the checks that follow show.
		filas.removerMensagensTipo(MsgTeste.class);
		assertEquals("k", primeira("f"));
		filas.removerPrimeiraMensagem("f");
		// Removing the message also removes its key from lookup.
		assertFalse(filas.isMensagemNaFila("f", MsgChave.class, "k"));
		assertEquals("subclasse", primeira("f"));
		assertEquals(1, filas.getQuantidadeMensagens("f"));

		// Renaming moves the messages to the new name and leaves the old name with none.
		filas.renomearFila("f", "g");
		assertEquals("subclasse", primeira("g"));
		assertEquals(0, filas.getQuantidadeMensagens("f"));
		inserir("g", new MsgTeste("u"));
		assertEquals(2, filas.getQuantidadeMensagens("g"));
		// Clearing removes every message, and a queue left empty is no longer listed.
		filas.limparFila("g");
		assertEquals(0, filas.getQuantidadeMensagens("g"));
		assertFalse(filas.buscarListaFilasDisponiveis().hasMoreElements());
	}
}
