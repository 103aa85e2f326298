package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

/**
 * Envia, em ordem, as mensagens da fila de saida de um servico. Cada mensagem
 * sai da fila quando o destino responde 0. Depois de maxTentativas falhas, a
 * mensagem fica na fila, o marcador de tempo da fila eh atualizado e a thread
 * termina.
 */
final class ThreadTratadoraMensagemFilaSaida extends Thread implements ConstMessaging {

	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadTratadoraMensagemFilaSaida.class);

	private ThreadControleFilaSaida controle;

	private Servico servico;

	private GerenciadorDeConexoes gerConexoes;

	ThreadTratadoraMensagemFilaSaida(ThreadControleFilaSaida controle, Servico servico,
		GerenciadorDeConexoes gerConexoes) {
		this.controle = controle;
		this.servico = servico;
		this.gerConexoes = gerConexoes;
	}

	public void run() {
		final String logMsg = logSrc + "::run() -> ";
		AgrupamentoFilasDeMensagens filas = controle.getFilaSaida();
		String nomeFila = ControladorDeMensagens.servicoToNomeFila(servico);
		int tentativas = 0;
		try {
			while (true) {
				MensagemFila msgFila;
				try {
					msgFila = filas.buscarPrimeiraMensagem(nomeFila);
				} catch (Exception e) {
					// fila vazia ou primeira mensagem desabilitada
					return;
				}
				if (enviar(msgFila.getMensagem())) {
					filas.removerPrimeiraMensagem(nomeFila);
					tentativas = 0;
				} else if (++tentativas >= controle.getMaxTentativas()) {
					Logger.println(logMsg + tentativas + " tentativas sem sucesso para " +
						servico.toStrLog() + ", aguardando...");
					filas.setMarcadorDeTempoFila(nomeFila, System.currentTimeMillis());
					return;
				}
			}
		} catch (Exception e) {
			Logger.println(logMsg + "erro na fila '" + nomeFila + "'");
			Logger.println(e);
		} finally {
			filas.setEmProcessamentoFila(nomeFila, false);
		}
	}

	/**
	 * envia a mensagem ao servico.
	 * @return true se o destino respondeu 0.
	 */
	private boolean enviar(Mensagem msg) {
		Conector conector = null;
		boolean erro = true;
		try {
			conector = gerConexoes.alocarConexaoSainte(servico);
			conector.setTimeout(controle.getTimeoutConexao());
			TransmissorDeMensagens.transmiteMensagem(conector.getFluxoEntrada(),
				conector.getFluxoSaida(), msg, MSG_ASSINCRONA);
			erro = false;
		} catch (Exception e) {
			Logger.println(logSrc + "::enviar() -> erro enviando mensagem para " +
				servico.toStrLog() + ": " + e);
		} finally {
			if (conector != null) {
				gerConexoes.desalocarConexaoSainte(conector, erro);
			}
		}
		return !erro;
	}
}
