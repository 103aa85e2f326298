/*
 * Runs the periodic scan of the outgoing queues. Each pass lists the available queues, maps each
 * name to its service in the outgoing direction, and starts a ThreadTratadoraMensagemFilaSaida,
 * given this object and the connection manager, for every queue whose timestamp is at least
 * tempoEspera old and that setEmProcessamentoFila accepts. After the pass the thread waits on its
 * own monitor for the shortest time left among the queues not yet due, unless
 * notificacaoMensagem() has requested another pass. The retry count, access type and connection
 * timeout are only stored here and exposed through getters.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.util.Enumeration;

final class ThreadControleFilaSaida extends Thread implements ConstantesLocais {

    private static String logSrc = ClassUtil.obterNomeSimplesClasse( ThreadControleFilaSaida.class);

    private AgrupamentoFilasDeMensagens filaSaida;
    /**
     * Set by the constructor and only read back through the getters; this class does not use them
     * itself.
     */
    private int maxTentativas;
    private String tipoAcesso;
    /**
     * Minimum age in ms before a queue is sent, and the upper bound of the wait between passes.
     */
    private int tempoEspera;
    private int timeoutConexao;
    /**
     * Set by notificacaoMensagem(); it makes the end of the current pass skip the wait and then it
     * is cleared.
     */
    private boolean rondaAtiva = false;
    private boolean finalizar = false;

    private GerenciadorDeConexoes gerConexoes;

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

                for (Enumeration listaFilas = this.filaSaida.buscarListaFilasDisponiveis(); 
                     listaFilas.hasMoreElements();) {

                    nomeFila = (String)listaFilas.nextElement();

                    Servico servico = null;

                    try {

                        servico = ControladorDeMensagens
                            .nomeFilaToServico(nomeFila, SENTIDO_SAINTE);
                    }
                    catch (ExcecaoParametroInvalido e) {

                        Logger.println(msgDebug + "erro criando servico para a fila '" + nomeFila
                            + "', ignorando-a...");
                        continue;
                    }

                    try {
                        tempo = tempoAtual - this.filaSaida.getMarcadorDeTempoFila(nomeFila);
                    }
                    catch (ExcecaoErroAcessoFila e) {
                        Logger.println(msgDebug + "erro lendo marcador de tempo da fila '"
                                + nomeFila + "'");
                        // A timestamp that cannot be read counts as due.
                        tempo = this.tempoEspera;
                    }

                    // Example: with tempoEspera 4000 and a queue stamped 1500 ms ago, 2500 ms
                    // remain, so espera becomes at most 2500.
                    if (tempo < this.tempoEspera) {

                        if (this.tempoEspera - tempo < espera) {
                            espera = this.tempoEspera - tempo;
                        }

                        Logger.println(msgDebug + "faltam " + (this.tempoEspera - tempo)
                            + "ms para obter a " + "msg da fila '" + nomeFila + "'");

                        continue;
                    }

                    if (this.filaSaida.setEmProcessamentoFila(nomeFila, true)) {

                        Logger.println(msgDebug + "criando thread para enviar msg"
                            + " da fila '" + nomeFila + "'");

                        Thread envio = new ThreadTratadoraMensagemFilaSaida(this,
                            servico, this.gerConexoes);

                        envio.start();
                    }
                }
            }
            catch (Throwable t) {
                Logger.println(msgDebug + "erro inesperado durante a ronda!");
                Logger.println(t);
            }

            synchronized (this) {

                // espera > 0 avoids wait(0), which would block until notified; with tempoEspera of
                // zero or less the loop scans again at once.
                if (!this.rondaAtiva && espera > 0) {

                    try {
                        this.wait(espera);
                    }
                    // apenas interrompe a espera
                    catch (Exception e) {}
                }

                this.rondaAtiva = false;
            }
        }
    }

    /**
     * espera becomes tempoEspera in ms; gerConexoes is passed to each sender thread.
     */
    ThreadControleFilaSaida(AgrupamentoFilasDeMensagens filaSaida, String tipoAcesso,
        int timeoutConexao, int espera, int maxTentativas, GerenciadorDeConexoes gerConexoes) {

        this.filaSaida = filaSaida;
        this.tipoAcesso = tipoAcesso;
        this.timeoutConexao = timeoutConexao;
        this.tempoEspera = espera;
        this.maxTentativas = maxTentativas;
        this.gerConexoes = gerConexoes;
    }

    AgrupamentoFilasDeMensagens getFilaSaida() {

        return this.filaSaida;
    }

    int getMaxTentativas() {

        return this.maxTentativas;
    }

    int getTimeoutConexao() {

        return this.timeoutConexao;
    }

    String getTipoAcesso() {

        return this.tipoAcesso;
    }
}
