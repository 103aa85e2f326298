/*
 * Tests of the one node that ControladorDeMensagens runs in this process. Finalizing must free the
 * listening port. A message whose header carries a different authentication text must be dropped:
 * so must a stream that starts with some other object, which must not be deserialized. In both
 * cases the connection closes with no reply, while a proper synchronous message still reaches the
 * handler. Queue names made from plain and named services must map back to an equal service, and
 * no two services may share a name. Each test has its own temporary folder for the queues.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.tcpip.ConectorTCPIP;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.NoAuxiliar.MsgTeste;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/**
 * O no' deste processo, sozinho.
 */
public class ControladorDeMensagensTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void finalizarLiberaAPorta() throws Exception {
		int porta = NoAuxiliar.portaLivre();
		// The node starts with no name. Its queues go in the test's temporary folder, and 50 is
		// passed as maxNumMsgEntrada.
		NoAuxiliar.iniciarNo(porta, null, pasta.getRoot(), 50);
		ControladorDeMensagens.finalizar();
		NoAuxiliar.esperarPortaLivre(porta);
	}

	/** registra a sua desserializacao. */
	public static class Sonda implements Serializable {
		/**
		 * The flag is static and volatile because deserialization would set it on a node thread
		 * while the test thread reads it.
		 */
		static volatile boolean lida = false;

		/**
		 * The node calls this hook only if it deserializes a Sonda, so the flag records whether
		 * the node read the object.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			lida = true;
		}
	}

	@Test
	public void cabecalhoInvalidoEhDescartadoSemDesserializarOutraClasse() throws Exception {
		// Vector is synchronized, because the handler appends from the node's thread while the
		// test reads the list.
		Vector recebidas = new Vector();
		ControladorDeMensagens.cadastrarTratadorMsgImediatas(MsgTeste.class, (origem, msg) -> {
			recebidas.add(((MsgTeste)msg).texto);
			return msg;
		});
		int porta = NoAuxiliar.portaLivre();
		Properties config = new Properties();
		config.setProperty("dirFilas", pasta.getRoot().getPath());
		// The node's authentication text is set to a value that differs from the one the forged
		// header will carry.
		config.setProperty("autenticacao", "chave do no'");
		ControladorDeMensagens.iniciar(NoAuxiliar.servico(porta), null, config);
		try {
			// o texto padrao nao vale num no' com outra autenticacao
			Conector conector = new ConectorTCPIP(NoAuxiliar.servico(porta));
			conector.abreConexao();
			CabecalhoMensagem cabec = new CabecalhoMensagem(ConstMessaging.MSG_SINCRONA);
			// Reflection writes the header's private field, because the test needs a header with a
			// different text than the node expects.
			Field aut = CabecalhoMensagem.class.getDeclaredField("autenticacao");
			aut.setAccessible(true);
			aut.set(cabec, "Msg 1.0 (CSI)");
			TransmissorDeMensagens.enviaObjetoSerializado(conector.getFluxoSaida(), cabec);
			TransmissorDeMensagens.enviaObjetoSerializado(conector.getFluxoSaida(), new MsgTeste("falsa"));
			// o no' fecha a conexao sem responder
			assertEquals(-1, conector.getFluxoEntrada().read());
			conector = new ConectorTCPIP(NoAuxiliar.servico(porta));
			conector.abreConexao();
			// A second connection sends a Sonda where a header is expected.
			TransmissorDeMensagens.enviaObjetoSerializado(conector.getFluxoSaida(), new Sonda());
			// A read that returns -1 means the stream ended: the node closed the connection
			// without replying.
			assertEquals(-1, conector.getFluxoEntrada().read());
			assertFalse(Sonda.lida);
			// A message sent through the controller carries a valid header. The list then holding
			// only "ok" shows that "falsa" never reached the handler.
			ControladorDeMensagens.enviarMensagemSincrona(NoAuxiliar.servico(porta), new MsgTeste("ok"));
			assertEquals("[ok]", recebidas.toString());
		} finally {
			// The finally block finalizes the node even when an assertion fails, so the next test
			// can start the node again.
			ControladorDeMensagens.finalizar();
		}
	}

	@Test
	public void nomeDeFilaVoltaAoMesmoServicoESemColisaoEntreNomeadoESimples() throws Exception {
		// The three services are a plain one, a named one whose name contains '@' and '/', and a
		// named one with empty host and port whose name contains the same host and port text. They
		// would collide if the name were not coded without ambiguity.
		Servico[] servicos = new Servico[] {
			new Servico(new Host("127.0.0.1"), "5001"),
			new ServicoNomeado(new Host("127.0.0.1"), "5001", "no@1/S"),
			new ServicoNomeado(new Host(""), "", "S@127.0.0.1@5001")};
		for (int i = 0; i < servicos.length; i++) {
			String nome = ControladorDeMensagens.servicoToNomeFila(servicos[i]);
			// The round trip must give back the same class, plain or named, and the same log text.
			Servico volta = ControladorDeMensagens.nomeFilaToServico(nome, ConstantesLocais.SENTIDO_SAINTE);
			assertEquals(servicos[i].getClass(), volta.getClass());
			assertEquals(servicos[i].toStrLog(), volta.toStrLog());
			// Each name is compared with the names of all earlier services, so all three names
			// must differ.
			for (int j = 0; j < i; j++) {
				assertNotEquals(ControladorDeMensagens.servicoToNomeFila(servicos[j]), nome);
			}
		}
		try {
			// A name that servicoToNomeFila does not produce must be rejected with COM117.
			ControladorDeMensagens.nomeFilaToServico("qualquer", ConstantesLocais.SENTIDO_ENTRANTE);
			fail("nome invalido aceito");
		} catch (ExcecaoParametroInvalido e) {
			assertEquals("COM117", e.getCodigo());
		}
	}
}
