/*
 * Runs the periodic scan of the incoming queues. Each pass lists the available queues, maps each
 * name to its service, and starts a ThreadTratadoraMensagemFilaEntrada for every queue whose
 * timestamp is at least tempoEspera old and that setEmProcessamentoFila accepts. Between passes
 * the thread waits on its own monitor for the shortest time left among the queues not yet due,
 * unless notificacaoMensagem() has asked for a new pass.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.util.Enumeration;

final class ThreadControleFilaEntrada extends Thread implements ConstantesLocais {

    private static String logSrc = ClassUtil.obterNomeSimplesClasse( ThreadControleFilaEntrada.class);

    /**
     * Queue group that incoming connection threads fill through getFilaEntrada().
     */
    private AgrupamentoFilasDeMensagens filaEntrada;
    /**
     * Minimum age in ms of a queue timestamp before that queue is handled; it is also the longest
     * wait between passes.
     */
    private int tempoEspera;
    /**
     * Set by notificacaoMensagem(); if it is set when a pass ends, the wait is skipped and the
     * flag cleared, so a notification during a pass is not lost.
     */
    private boolean rondaAtiva = false;
    private boolean finalizar = false;

    ThreadControleFilaEntrada(AgrupamentoFilasDeMensagens filaEntrada, int espera) {

        this.filaEntrada = filaEntrada;
        this.tempoEspera = espera;
    }

    AgrupamentoFilasDeMensagens getFilaEntrada() {

        return this.filaEntrada;
    }

    /**
     * A call made during a pass takes effect only after that pass and its wait.
     */
    void finalizar() {
        synchronized (this) {

            this.finalizar = true;

            try {
                this.notifyAll();
            }
            catch (Exception e) {}
        }

    }

    void notificacaoMensagem() {
        synchronized (this) {

            this.rondaAtiva = true;

            this.notify();
        }
    }

    public void run() {
        String msgDebug = logSrc + "::" + "run() -> ";

        while (!this.finalizar) {

            long espera = this.tempoEspera;
            long tempoAtual;

            tempoAtual = System.currentTimeMillis();

            try {

                long tempo;
                String nomeFila;

                for (Enumeration listaFilas = this.filaEntrada.buscarListaFilasDisponiveis(); 
                     listaFilas.hasMoreElements();) {

                    nomeFila = (String)listaFilas.nextElement();

                    Servico servico = null;

                    try {

                        servico = ControladorDeMensagens
                            .nomeFilaToServico(nomeFila, SENTIDO_ENTRANTE);
                    }
                    catch (ExcecaoParametroInvalido e) {

                        Logger.println(msgDebug + "erro criando servico para a fila '" + nomeFila
                            + "', ignorando-a...");
                        continue;
                    }

                    try {
                        tempo = tempoAtual - this.filaEntrada.getMarcadorDeTempoFila(nomeFila);
                    }
                    catch (ExcecaoErroAcessoFila e) {
                        Logger.println(msgDebug + "erro lendo marcador de tempo da fila '"
                                + nomeFila + "'");
                        // A timestamp that cannot be read counts as due, so the queue is still
                        // handled.
                        tempo = this.tempoEspera;
                    }

                    // Example: with tempoEspera 5000 and a queue stamped 3000 ms ago, 2000 ms
                    // remain, and espera drops to 2000 unless another queue is closer to due.
                    if (tempo < this.tempoEspera) {

                        if (this.tempoEspera - tempo < espera) {
                            espera = this.tempoEspera - tempo;
                        }

                        Logger.println(msgDebug + "faltam " + (this.tempoEspera - tempo)
                            + "ms para obter a " + "msg da fila '" + nomeFila + "'");

                        continue;
                    }

                    // A handler thread is started only when setEmProcessamentoFila returns true.
                    if (this.filaEntrada.setEmProcessamentoFila(nomeFila, true)) {

                        Logger.println(msgDebug + "criando thread para tratar msg" + " da fila '"
                            + nomeFila + "'");

                        Thread trata = new ThreadTratadoraMensagemFilaEntrada(this,
                                servico);

                        trata.start();
                    }
                }

                synchronized (this) {

                    if (!this.rondaAtiva) {

                        try {

                            // With tempoEspera 0, wait(0) blocks until notificacaoMensagem() or
                            // finalizar() wakes it.
                            this.wait(espera);
                        }
                        catch (Exception e) { /*
                                         * apenas
                                         * interrompe
                                         * a espera
                                         */}
                    }

                    this.rondaAtiva = false;
                }
            }
            catch (Throwable t) {

                Logger.println(msgDebug + "erro inesperado durante a ronda!");
                Logger.println(t);
            }
        }
    }
}
