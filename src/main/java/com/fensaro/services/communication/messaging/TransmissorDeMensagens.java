package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Protocolo de transmissao: cada objeto vai serializado, precedido do seu
 * tamanho (8 bytes), de modo que varios objetos se sucedem no mesmo fluxo.
 * Uma mensagem eh enviada como um cabecalho seguido da mensagem.
 */
final class TransmissorDeMensagens implements ConstMessaging {

	private static String logSrc = ClassUtil.obterNomeSimplesClasse(TransmissorDeMensagens.class);

	private TransmissorDeMensagens() {
	}

	/**
	 * envia um objeto serializado, precedido do seu tamanho.
	 */
	static void enviaObjetoSerializado(OutputStream saida, Object obj) throws IOException {
		ByteArrayOutputStream dados = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(dados);
		out.writeObject(obj);
		out.close();
		ByteArrayOutputStream quadro = new ByteArrayOutputStream();
		new DataOutputStream(quadro).writeLong(dados.size());
		dados.writeTo(quadro);
		saida.write(quadro.toByteArray());
		saida.flush();
	}

	/**
	 * recebe um objeto enviado por enviaObjetoSerializado().
	 */
	static Object recebeObjetoSerializado(InputStream entrada)
		throws IOException, ClassNotFoundException {
		return recebeObjetoSerializado(entrada, null);
	}

	/**
	 * recebe um objeto enviado por enviaObjetoSerializado(), recusando, se
	 * informada a classe aceita, qualquer outra classe.
	 */
	static Object recebeObjetoSerializado(InputStream entrada, Class classeAceita)
		throws IOException, ClassNotFoundException {
		DataInputStream din = new DataInputStream(entrada);
		byte[] dados = new byte[(int)din.readLong()];
		din.readFully(dados);
		return new ObjectInputStreamClassLoader(new ByteArrayInputStream(dados), classeAceita)
			.readObject();
	}

	/**
	 * transmite o cabecalho e a mensagem. Nas mensagens assincronas (tipo 2 e
	 * 3), recebe o codigo de retorno do destino; na sincrona (tipo 1), a
	 * resposta deve ser lida pelo chamador.
	 * @throws ExcecaoComunicacao se o destino retornar um codigo de erro.
	 */
	static void transmiteMensagem(InputStream entrada, OutputStream saida, Mensagem msg, int tipo)
		throws IOException, ClassNotFoundException, ExcecaoComunicacao {
		enviaObjetoSerializado(saida, new CabecalhoMensagem(tipo));
		enviaObjetoSerializado(saida, msg);
		if (tipo != MSG_SINCRONA) {
			Object codRet = recebeObjetoSerializado(entrada);
			if (!Integer.valueOf(0).equals(codRet)) {
				throw new ExcecaoComunicacao("COM007", String.valueOf(codRet), null);
			}
		}
	}

	/**
	 * envia o codigo de retorno: 0 ok, -1 origem invalida, -2 erro na fila,
	 * -3 formato ou classe invalidos.
	 */
	static void enviaCodRet(OutputStream saida, int codRet) throws IOException {
		enviaObjetoSerializado(saida, Integer.valueOf(codRet));
	}

	/**
	 * trata uma mensagem sincrona: a MensagemInterna vai para o tratamento
	 * interno do no'; as demais, para o tratador cadastrado para a sua classe.
	 * A resposta eh enviada e retornada.
	 */
	static Mensagem manipulaMensagemSincrona(OutputStream saida, Servico origem, Mensagem msg,
		String formato) throws IOException {
		final String logMsg = logSrc + "::manipulaMensagemSincrona() -> ";
		Mensagem resp;
		if (msg instanceof MensagemInterna) {
			resp = ControladorDeMensagens.tratarMensagemInterna(origem, (MensagemInterna)msg);
		} else {
			TratadorDeMensagensImediatas tratador =
				ControladorDeMensagens.obterTratadorMsgImediatas(msg.getClass());
			if (tratador == null) {
				Logger.println(logMsg + "nenhum tratador para '" + msg.getClass().getName() + "'");
				resp = new MsgRespGenerica(false, "sem tratador: " + msg.getClass().getName());
			} else {
				try {
					resp = tratador.tratarMensagem(origem, msg);
				} catch (Throwable e) {
					Logger.println(logMsg + "erro no tratador de '" + msg.getClass().getName() + "'");
					Logger.println(e);
					resp = new MsgRespGenerica(false, e.toString());
				}
			}
		}
		enviaObjetoSerializado(saida, resp);
		return resp;
	}

	/**
	 * grava a mensagem desabilitada na fila de entrada da origem, responde
	 * (com a resposta padrao, se nao imediata, ou com o codigo 0) e entao a
	 * habilita. Um erro na fila responde um codigo diferente de 0.
	 */
	static void manipulaMensagemAssincrona(OutputStream saida, Servico origem, Mensagem msg,
		AgrupamentoFilasDeMensagens filas, boolean naoImediata, Mensagem respostaPadrao,
		String formato) throws IOException {
		final String logMsg = logSrc + "::manipulaMensagemAssincrona() -> ";
		String nomeFila = ControladorDeMensagens.servicoToNomeFila(origem);
		long idMsg;
		try {
			idMsg = filas.inserirMensagem(nomeFila, msg, origem);
		} catch (ExcecaoComunicacao e) {
			Logger.println(logMsg + "erro gravando mensagem de " + origem.toStrLog());
			Logger.println(e);
			enviaCodRet(saida, -2);
			return;
		}
		try {
			if (naoImediata) {
				enviaObjetoSerializado(saida, respostaPadrao);
			} else {
				enviaCodRet(saida, 0);
			}
			filas.habilitarMensagem(nomeFila, idMsg);
		} catch (ExcecaoComunicacao e) {
			Logger.println(e);
		} catch (IOException e) {
			// sem resposta, o remetente enviara' a mensagem de novo
			try {
				filas.removerMensagem(nomeFila, idMsg);
			} catch (ExcecaoComunicacao e2) {
				Logger.println(e2);
			}
			throw e;
		}
	}

	/**
	 * guarda a mensagem prioritaria no repositorio e responde o codigo 0.
	 */
	static void manipulaMensagemAssincronaPrioritaria(OutputStream saida, Servico origem,
		Mensagem msg, RepositorioDeMensagens repositorio) throws IOException {
		repositorio.adicionarMensagem(origem, msg);
		enviaCodRet(saida, 0);
	}
}
