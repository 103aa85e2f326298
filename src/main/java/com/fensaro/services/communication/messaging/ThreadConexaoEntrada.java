/*
 * Serves one incoming connection on its own thread: run() calls trataConexaoEntrada(), which reads
 * a serialized header, checks its authentication string, rebuilds the remote service from the
 * header, reads the message and sends it by type to a synchronous handler, the incoming queue or
 * the priority repository. The boolean it returns tells run() whether the connection is to be kept
 * for other use. A temporary connection is handled once and then released to the
 * GerenciadorDeConexoes. A multi-message connection stays in the loop until a kept-connection
 * reply or a connection error ends it.
 */
package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.ServicoNomeado;
import com.fensaro.services.communication.access.Conector;
import com.fensaro.services.communication.access.ExcecaoConexaoNaoEstabelecida;
import com.fensaro.services.communication.access.ExcecaoNenhumaThreadDisponivel;
import com.fensaro.services.communication.access.ExcecaoServicoNaoDefinido;
import com.fensaro.services.communication.messaging.filetransfer.ConstantesTransfArquivos;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;

/**
 * Mantem a conexao da origem mensagens ate a origem desligar.
 */
final class ThreadConexaoEntrada extends Thread
    implements ConstMessaging, ConstantesLocais, ConstantesTransfArquivos {

    /**
     * Simple class name, used as the prefix of every log line.
     */
    private static String logSrc = ClassUtil.obterNomeSimplesClasse( ThreadConexaoEntrada.class);

    /**
     * Connector whose streams are read and written; it is released through gerConexoes when the
     * connection is not kept or fails.
     */
    private Conector conexao;

    /**
     * Taken from the connector at construction, then replaced by the service rebuilt from each
     * accepted header; its host is reused for that rebuild and it names the origin in log lines.
     */
    private Servico svcRemoto;

    /**
     * Supplies the incoming queue for asynchronous messages and is notified after each one is
     * stored, so that its scan runs again.
     */
    private ThreadControleFilaEntrada threadControleFilaEntrada;
    /**
     * Receives MSG_PRIORITARIA messages instead of the queue.
     */
    private RepositorioDeMensagens repEntrada;

    private GerenciadorDeConexoes gerConexoes;

    /**
     * True when the connection carries several messages; it makes run() loop with the
     * free-connection timeout and keeps the rebuilt service out of the named-service cache update.
     */
    private boolean multiMensagem = false;

    /**
     * Loop exit flag of run(); it starts as the negation of multiMensagem and is only ever set to
     * true afterwards, so a temporary connection is served exactly once.
     */
    private boolean finalizar = false;

    /**
     * Fails with ExcecaoNenhumaThreadDisponivel (code COM013) when the connector has no remote
     * service defined, so the thread object is never built for a connection without a known
     * origin.
     */
    ThreadConexaoEntrada(Conector conexao, ThreadControleFilaEntrada threadControleFilaEntrada,
        RepositorioDeMensagens repEntrada, boolean multiMensagem, GerenciadorDeConexoes gerConexoes)
        throws ExcecaoNenhumaThreadDisponivel {

        this.conexao = conexao;
        this.threadControleFilaEntrada = threadControleFilaEntrada;
        this.repEntrada = repEntrada;
        this.multiMensagem = multiMensagem;
        this.gerConexoes = gerConexoes;

        try {
            this.svcRemoto = conexao.getServicoRemoto();
        }
        catch (ExcecaoServicoNaoDefinido e) {
            throw new ExcecaoNenhumaThreadDisponivel("COM013");
        }
    }

    /**
     * Each pass handles one message; the finally block then decides whether to keep, release or
     * drop the connection.
     */
    public void run() {
        String msgDebug = logSrc + "::" + "run() -> ";
        Exception erroConexao;
        boolean manter;

        // se multiMensagem == true, a thread ejah criada para manter a conexao
        // para enviar/receber multiplas mensagens, isto eh, receberah as
        // respostas da outra interface de transporte. logo, nao deverah sair do
        // laco de "escuta" ateh que a conexao seja explicitamente finalizada
        this.finalizar = !this.multiMensagem;

        do {

            erroConexao = null;
            manter = false;

            try {

                if (this.multiMensagem) {

                    // nao defini timeout para fluxo para evitar que a
                    // conexao seja finalizada devido ao bloqueio de leitura
                    this.conexao.setTimeout(Conector.TO_CONEXAO_LIVRE);
                }

                try {
                    // Becomes true only when the synchronous handler asks to keep the connection;
                    // any exception leaves it false.
                    manter = trataConexaoEntrada();
                }
                catch (SocketTimeoutException e) {

                    Logger.println(msgDebug + "socket timeout!");

                    // On a multi-message connection a read timeout is only an idle period:
                    // continue jumps to the loop condition, the finally block still runs with no
                    // error, and the connection is read again.
                    if (this.multiMensagem) {
                        continue;
                    }
                    else {
                        // On a temporary connection the timeout is rethrown and caught below as an
                        // IOException, so it counts as a connection error and the connection is
                        // released as failed.
                        throw e;
                    }
                }
            }
            catch (ExcecaoConexaoNaoEstabelecida e) {
                Logger.println(msgDebug + "erro conexao nao estabelecida com '"
                    + this.svcRemoto.toString() + "'");
                // Only connection and I/O errors set erroConexao, and only they make the
                // connection be discarded.
                erroConexao = e;
                Logger.println(e);
            }
            catch (IOException e) {
                Logger.println(msgDebug + "erro de I/O conexao com '"
                    + this.svcRemoto.toString() + "'");
                erroConexao = e;
                Logger.println(e);
            }
            catch (Exception e) {
                // Other failures, such as a ClassNotFoundException while reading the header, leave
                // erroConexao null: a multi-message connection keeps looping, and a temporary one
                // is released as a normal release.
                Logger.println(msgDebug + "erro tratando entrada vinda de '"
                    + this.svcRemoto.toString() + "'");
                Logger.println(e);
            }
            finally {
                // Worked cases: multi-message, no error and manter false keeps looping; manter
                // true with no error, in either mode, ends the thread without releasing the
                // connection; any connection error ends it.
                if (this.multiMensagem || manter) {

                    if (erroConexao == null) {

                        Logger.println(msgDebug + "a conexao foi mantida!");

                        if (manter) {
                            this.finalizar = true;
                        }
                    }
                    else {

                        /*
                         * se houve erro de conexao com a outra interface de
                         * transporte, esta conexao serah descartada
                         */
                        this.finalizar = true;

                    }
                }
                else {

                    /* conexao temporaria para transferencia de mensagens */
                }

                // Because && binds before ||, this releases a temporary connection that was not
                // kept, or any connection after a connection error; the second argument marks an
                // error release. Example: temporary, manter false, no error calls
                // desalocarConexaoEntrante(conexao, false).
                if (!this.multiMensagem && !manter || erroConexao != null) {

                    /*
                     * ou a outra interface de transporte nao responderah na
                     * conexao que foi mantida ou a conexao eh temporaria.
                     */
                    this.gerConexoes.desalocarConexaoEntrante(this.conexao, erroConexao != null);
                }

                if (erroConexao != null) {
                    /* finalizar apos problema */
                    this.finalizar = true;
                }

            } // try
        }
        while (!this.finalizar);

        Logger.println(msgDebug + "finalizando a thread de " + "entrada para '"
            + this.svcRemoto.toString() + "'");
    } // run

    /**
     * Handles one message and returns whether to keep the connection; only a synchronous reply can
     * make this true. A failed authentication returns false without writing anything, while a
     * failed service rebuild or format problem first writes a negative code (-1 or -3) back.
     */
    private boolean trataConexaoEntrada() throws ExcecaoConexaoNaoEstabelecida, IOException,
        ClassNotFoundException {
        String msgDebug = logSrc + "::" + "trataConexaoEntrada() -> ";

        boolean manter;
        InputStream entrada;
        OutputStream saida;
        CabecalhoMensagem cabec;
        String aut;

        manter = false;
        /*
         * obter os fluxos de entrada e saida de bytes, lendo o cabecalho da
         * mensagem
         */
        entrada = this.conexao.getFluxoEntrada();
        saida = this.conexao.getFluxoSaida();

        // The header is always read first; its format, type, origin id and subsystem drive every
        // later step.
        cabec = (CabecalhoMensagem)TransmissorDeMensagens.recebeObjetoSerializado(entrada,
            CabecalhoMensagem.class);

        aut = cabec.getAutenticacao();

        // MessageDigest.isEqual compares the two UTF-8 byte arrays without stopping at the first
        // differing byte.
        if (!MessageDigest.isEqual(aut.getBytes("UTF-8"),
            MessagingConstants.getAutenticacao().getBytes("UTF-8"))) {

            Logger.println(msgDebug + "erro de autenticacao, mensagem de '"
                + this.svcRemoto.toString() + "' foi descartada...");
            return false;
        }
        
        Logger.println( msgDebug + "cabec: id svc origem = '" + cabec.getIdServicoOrigem() + "'");

        // Named services are logged through toStrServico(), all others through toString().
        String strSvcRemoto = (this.svcRemoto instanceof ServicoNomeado)
                    ? ((ServicoNomeado)svcRemoto).toStrServico()
                    : this.svcRemoto.toString();

        Logger.println( msgDebug + "conexao origem: " + strSvcRemoto);

        /* ajusta o servico remoto ao contexto da conexao */
        String sistemaOrigem = cabec.getSubsistemaOrigem();
        // Builds the origin from the connection host plus the header's id and subsystem; null
        // means it could not be built, and the sender then receives -1.
        Servico origem = ajustarServicoRemoto(this.svcRemoto, cabec.getIdServicoOrigem(),
            this.multiMensagem, sistemaOrigem);

        if (origem == null) {

            Logger.println(logSrc
                + "::"
                + "trataEntrada() -> "
                + "erro ajustando servico remoto ao contexto da conexao "
                + "vinda de '"
                + this.svcRemoto.toString()
                + "'"
                + (sistemaOrigem.equals(SUBSISTEMA_PADRAO) ? ""
                    : "' (" + sistemaOrigem + ")") + ". A mensagem foi " + "descartada!");

            TransmissorDeMensagens.enviaCodRet(saida, -1);

            return false;
        }

        // From here on svcRemoto is the rebuilt service, so later log lines and the next pass of a
        // multi-message connection use it.
        this.svcRemoto = origem;

        Mensagem msgRecebida = null;
        int codRet = 0;
        Throwable excecao = null;

        try {

            // Only FORMATO_ENVIO is understood; any other format, an unknown message class or an
            // object that is not a Mensagem all give code -3.
            if (cabec.getFormatoEnvio().equals(FORMATO_ENVIO)) {

                msgRecebida = (Mensagem)TransmissorDeMensagens.recebeObjetoSerializado(entrada);
            }
            else {
                Logger.println(logSrc + "::" + "trataEntrada() -> " + "erro, formato desconhecido! "
                    + "mensagem vinda " + "de '" + this.svcRemoto.toString() + "' foi descartada");
                codRet = -3;
            }

        }
        catch (ClassNotFoundException e) {
            codRet = -3;
            excecao = e;
        }
        catch (ClassCastException e) {
            codRet = -3;
            excecao = e;
        }

        // A nonzero code is sent back to the sender and the message is dropped.
        if (codRet != 0) {

            Logger.println(logSrc + "::" + "trataEntrada() -> erro recebendo " + "mensagem de '"
                + this.svcRemoto.toString() + "'");

            if (excecao != null) {
                Logger.println(excecao);
            }

            TransmissorDeMensagens.enviaCodRet(saida, codRet);
            return false;
        }
        else {

            /* mensagem recebida... */
            Logger.println(logSrc + "::" + "trataEntrada() -> mensagem " + msgRecebida
                + "' recebida" + " de '" + this.svcRemoto.toString() + "'");

            // repasse para a tratadora de mensagens a ser executada na thread
            // que esta servindo a conexao

            switch (cabec.getTipoMsg()) {

                // Synchronous messages are answered on this connection unless their class is
                // registered for non-immediate handling.
                case MSG_SINCRONA:

                    // verifica se a msg deverah ser tratada como nao-imediata
                    ListaTratamentoNaoImediatoMsgImediatas lt = ControladorDeMensagens
                        .obterListaTratamentoNaoImediatoMsgImediatas();

                    TratadorDeMensagensNaoImediatas tmni = lt.obterTratadorMsg(msgRecebida
                        .getClass());

                    if (tmni != null) {
                        /*
                         * se a msg recebida deve ser manipulada como msg.
                         * ass: gravando-a em fila de entrada e enviando uma
                         * resp padrao por sinc.
                         */

                        Logger.println(logSrc + "::" + "trataEntrada() -> "
                            + "manipulando msg imediata '" + msgRecebida
                            + "' como nao imediata");

                        TransmissorDeMensagens.manipulaMensagemAssincrona(saida, origem,
                            msgRecebida, this.threadControleFilaEntrada.getFilaEntrada(), true, lt
                                .obterRespostaPadraoMsg(msgRecebida.getClass()), cabec
                                .getFormatoEnvio());

                        // Without this call the queue thread would see the message only after its
                        // current wait ends.
                        threadControleFilaEntrada.notificacaoMensagem();
                    }
                    else {
                        /*
                         * a msg eh de fato imediata e deve ser
                         * manipulada como tal: por sinc, repass.
                         * imediatamente a tratadmsg e dando a resp. na
                         * conex. de entrada
                         */

                        /*
                         * @obs conexao perm. e transf arquivo msgsinc
                         */
                        Mensagem msgTmp = msgRecebida;
                        // Requests for a permanent connection or a file transfer are wrapped in a
                        // MensagemInterna together with the connector, so the handler receives the
                        // connection itself.
                        if (msgRecebida instanceof MsgSolicConexaoPermanente
                            || msgRecebida instanceof MsgSolicConexaoTransfArquivos) {

                            msgTmp = new MensagemInterna(msgRecebida, this.conexao);
                        }

                        Mensagem resp = TransmissorDeMensagens.manipulaMensagemSincrona(saida,
                            origem, msgTmp, cabec.getFormatoEnvio());

                        // A MsgRespGenerica keeps the connection when it reports success, and a
                        // RespostaMensagemInterna keeps it when it asks to; any other reply leaves
                        // manter false.
                        if (resp instanceof MsgRespGenerica) {
                            manter = ((MsgRespGenerica)resp).isSucesso();
                        }
                        else if (resp instanceof RespostaMensagemInterna) {
                            manter = ((RespostaMensagemInterna)resp).isManterConexao();
                        }
                    }
                    break;

                case MSG_ASSINCRONA:
                    // Plain asynchronous messages go to the incoming queue with no default
                    // response and no format, and the queue thread is then woken.
                    TransmissorDeMensagens.manipulaMensagemAssincrona(saida, origem, msgRecebida,
                        this.threadControleFilaEntrada.getFilaEntrada(), false, null, null);

                    threadControleFilaEntrada.notificacaoMensagem();
                    break;

                // Priority messages go straight to repEntrada and do not wake the queue thread.
                case MSG_PRIORITARIA:
                    TransmissorDeMensagens.manipulaMensagemAssincronaPrioritaria(saida, origem,
                        msgRecebida, this.repEntrada);
                    break;

            } // switch
          
        }

        // A message type that matches no case is ignored and also ends here, returning false.
        return manter;
    }

    /**
     * Rebuilds the remote service from the connection host and the header's origin id, as a
     * ServicoNomeado when the subsystem differs from SUBSISTEMA_PADRAO; any exception while
     * building leaves the result null. The returned value is whatever promoverSvcParaSvcNom gives
     * back for that result in the incoming direction.
     */
    private static Servico ajustarServicoRemoto(Servico servicoRemoto, String idOrigem,
        boolean multiMensagem, String nomeServico) {

        Servico ret = null;
        
        // nomeServico must not be null, since equals is called on it.
        boolean nomeado = !nomeServico.equals(SUBSISTEMA_PADRAO);
        
        try {
            Host host = servicoRemoto.getHost();

            if (nomeado) {
                ret = new ServicoNomeado(host, idOrigem, nomeServico);
            }
            else {
                ret = new Servico(host, idOrigem);
            }

        }
        catch (Exception e) {}

        /* somente se nao eh multi-conexao: atualiza o cache de servicos */
        if (!multiMensagem && nomeado) {

            // The same named service is recorded for both incoming and outgoing traffic.
            CacheServicosRemotosNomeados.atualizar((ServicoNomeado)ret, SENTIDO_ENTRANTE);

            CacheServicosRemotosNomeados.atualizar((ServicoNomeado)ret, SENTIDO_SAINTE);
        }

        // verificar se o servico passou a ser nomeado
        ret = CacheServicosRemotosNomeados.promoverSvcParaSvcNom(ret, SENTIDO_ENTRANTE);
        
        return ret;
    }
}
