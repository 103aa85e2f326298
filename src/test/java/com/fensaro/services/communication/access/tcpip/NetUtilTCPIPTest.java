/*
 * Tests of NetUtilTCPIP against the loopback interface. They check that a service written with a
 * host name and one written with the loopback address come out of getServicoUnico as the same
 * service, and that a named service keeps its name. They check that a host that cannot be resolved
 * raises ExcecaoImpossivelEncontrarHost with code COM032. They also check that servicoAtivo
 * reports a port as active only while a socket listens on it.
 */
package com.fensaro.services.communication.access.tcpip;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.ExcecaoImpossivelEncontrarHost;

import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NetUtilTCPIPTest {

	/**
	 * JUnit creates a new test object for each test method, so this instance carries no state from
	 * one test to the next.
	 */
	private NetUtilTCPIP netUtil = new NetUtilTCPIP();

	@Test
	public void servicoUnicoIgualaNomeEEnderecoLocalEMantemONome() throws Exception {
		Servico porNome = netUtil.getServicoUnico(new Servico(new Host("localhost"), "5001"));
		Servico porIP = netUtil.getServicoUnico(new Servico(new Host("127.0.0.1"), "5001"));
		assertEquals(porIP.toString(), porNome.toString());
		Servico nomeado = netUtil.getServicoUnico(new ServicoNomeado(new Host("localhost"), "5001", "no"));
		assertEquals("no", ((ServicoNomeado)nomeado).getNomeServico());
		// The named form must keep "no" as its name, and its host and port must match the unique
		// form of the plain service.
		assertEquals(porIP.toString(), ((ServicoNomeado)nomeado).toStrServico());
	}

	@Test
	public void hostQueNaoResolveDaCOM032() throws Exception {
		// um rotulo de mais de 63 caracteres falha sem consulta a servidor de nomes
		String host = "r0123456789r0123456789r0123456789r0123456789r0123456789r0123456789.invalid";
		try {
			netUtil.getServicoUnico(new Servico(new Host(host), "1"));
			fail("host resolvido");
		} catch (ExcecaoImpossivelEncontrarHost e) {
			assertEquals("COM032", e.getCodigo());
		}
	}

	@Test
	public void servicoAtivoSoComPortaEmEscuta() throws Exception {
		int porta;
		// Port 0 lets the system pick a free port. Closing the server at the end of the block is
		// what makes the last check fail.
		try (ServerSocket servidor = new ServerSocket(0)) {
			porta = servidor.getLocalPort();
			Servico servico = new Servico(new Host("127.0.0.1"), "" + porta);
			assertTrue(netUtil.servicoAtivo(servico));
			// Both the overload without a timeout and the one with a 1000 timeout must see the
			// listening port.
			assertTrue(netUtil.servicoAtivo(servico, 1000));
		}
		// The same port, now closed, must be reported as inactive.
		assertFalse(netUtil.servicoAtivo(new Servico(new Host("127.0.0.1"), "" + porta)));
	}
}
