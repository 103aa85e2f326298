package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

/**
 * Entrega, em ordem, as mensagens da fila de entrada de um servico ao
 * tratador de mensagens nao imediatas da sua classe. Cada mensagem tratada
 * sai da fila. Sem tratador, ou com erro no tratador, a mensagem fica na
 * fila, o marcador de tempo da fila eh atualizado e a thread termina.
 */
final class ThreadTratadoraMensagemFilaEntrada extends Thread {

	private static String logSrc = ClassUtil.obterNomeSimplesClasse(ThreadTratadoraMensagemFilaEntrada.class);

	private ThreadControleFilaEntrada controle;

	private Servico servico;

	ThreadTratadoraMensagemFilaEntrada(ThreadControleFilaEntrada controle, Servico servico) {
		this.controle = controle;
		this.servico = servico;
	}

	public void run() {
		final String logMsg = logSrc + "::run() -> ";
		AgrupamentoFilasDeMensagens filas = controle.getFilaEntrada();
		String nomeFila = ControladorDeMensagens.servicoToNomeFila(servico);
		try {
			while (true) {
				MensagemFila msgFila;
				try {
					msgFila = filas.buscarPrimeiraMensagem(nomeFila);
				} catch (Exception e) {
					// fila vazia ou primeira mensagem desabilitada
					return;
				}
				Mensagem msg = msgFila.getMensagem();
				TratadorDeMensagensNaoImediatas tratador =
					ControladorDeMensagens.obterTratadorMsgNaoImediatas(msg.getClass());
				try {
					// sem tratador (null), a chamada falha e a mensagem fica na fila
					tratador.tratarMensagem(msgFila.getServico(), msg);
				} catch (Throwable e) {
					Logger.println(logMsg + "mensagem '" + msg.getClass().getName() + "' de " +
						servico.toStrLog() + " nao foi tratada, aguardando...");
					Logger.println(e);
					filas.setMarcadorDeTempoFila(nomeFila, System.currentTimeMillis());
					return;
				}
				filas.removerPrimeiraMensagem(nomeFila);
			}
		} catch (Exception e) {
			Logger.println(logMsg + "erro na fila '" + nomeFila + "'");
			Logger.println(e);
		} finally {
			filas.setEmProcessamentoFila(nomeFila, false);
		}
	}
}
