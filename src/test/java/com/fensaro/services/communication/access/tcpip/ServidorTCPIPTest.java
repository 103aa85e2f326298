/*
 * Tests of ServidorTCPIP. A server on a free loopback port gives each accepted connection to a
 * handler, which returns a thread. Each thread reads one byte, closes the connection and reports
 * through a queue. After finalizarServidor the port must become free again. The constructor must
 * reject a null service, an out-of-range maximum of connections and a bad port, each with its own
 * ExcecaoParametroInvalido code.
 */
package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.messaging.NoAuxiliar;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ServidorTCPIPTest {

	@Test
	public void entregaCadaConexaoAoTratadorELiberaAPortaAoFinalizar() throws Exception {
		// The handler threads and the test share this queue. A thread that fails puts its
		// exception here, so the failure shows up as a mismatch in assertEquals instead of being
		// lost.
		LinkedBlockingQueue lidos = new LinkedBlockingQueue();
		Servico servico = new Servico(new Host("127.0.0.1"), "" + portaLivre());
		// The handler only builds the Thread, so lidos gets an entry only if the server starts
		// that thread.
		ServidorTCPIP servidor = new ServidorTCPIP(servico, conector -> new Thread(() -> {
			try {
				String lido = conector.getFluxoEntrada().read() + "@" + conector.getServicoRemoto();
				conector.fechaConexao();
				lidos.add(lido);
			} catch (Exception e) {
				lidos.add(e);
			}
		}), 5);
		int porta = Integer.parseInt(servico.getIdentificadorServico());
		for (int i = 1; i <= 2; i++) {
			try (Socket cliente = new Socket("127.0.0.1", porta)) {
				OutputStream saida = cliente.getOutputStream();
				saida.write(i);
				String esperado = i + "@" + new NetUtilTCPIP().getHostUnico(new Host("127.0.0.1")) +
					":" + cliente.getLocalPort();
				// poll returns null after 5 seconds with nothing read, and the comparison then
				// fails.
				assertEquals(esperado, lidos.poll(5, TimeUnit.SECONDS));
			}
		}
		servidor.finalizarServidor();
		// Returning from finalizarServidor does not prove the listening socket is closed, so the
		// test retries binding the port until it succeeds.
		NoAuxiliar.esperarPortaLivre(porta);
	}

	@Test
	public void rejeitaServicoNuloMaxConexoesEPortaInvalidos() throws Exception {
		Host host = new Host("127.0.0.1");
		assertCodigo("COM009", null, 5);
		// A maximum of 0 and one of 65536 must both give COM037.
		assertCodigo("COM037", new Servico(host, "" + portaLivre()), 0);
		assertCodigo("COM037", new Servico(host, "" + portaLivre()), 65536);
		// A port that is not a number and one above 65535 must both give COM038.
		assertCodigo("COM038", new Servico(host, "abc"), 5);
		assertCodigo("COM038", new Servico(host, "70000"), 5);
	}

	private static void assertCodigo(String codigo, Servico servico, int maxConexoes) throws Exception {
		try {
			// The handler is null, so the constructor has to reject the parameters before it ever
			// uses the handler.
			new ServidorTCPIP(servico, null, maxConexoes);
			fail("servidor criado");
		} catch (ExcecaoParametroInvalido e) {
			assertEquals(codigo, e.getCodigo());
		}
	}

	private static int portaLivre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
