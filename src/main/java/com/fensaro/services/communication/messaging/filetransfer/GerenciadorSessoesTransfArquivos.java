package com.fensaro.services.communication.messaging.filetransfer;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.CacheServicosRemotosNomeados;
import com.fensaro.services.communication.messaging.ConexaoTransfArquivos;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;

import java.util.HashMap;

/**
 * Sessoes de transferencia de arquivos deste no': cada conexao recebida fica
 * registrada sob o ID da sua sessao ate' a aplicacao retira-la.
 */
public final class GerenciadorSessoesTransfArquivos {

	private static long ultimoIdSessao = 0;

	/**
	 * Chave: Long (ID da sessao)
	 * Valor: ConexaoTransfArquivos
	 */
	private static HashMap conexoes = new HashMap();

	private GerenciadorSessoesTransfArquivos() {
	}

	/**
	 * retorna a chave de uma sessao remota. Um servico tem a mesma chave como
	 * quer que seja nomeado: pelo chamador ou como visto numa conexao entrante.
	 */
	public static String getChaveRemota(Servico servico, long idSessao) {
		try {
			servico = ControladorDeMensagens.getGerenciadorDeConexoes().getNetUtil()
				.getServicoUnico(servico);
		} catch (Exception e) {
			// segue com o servico informado
		}
		return CacheServicosRemotosNomeados.promoverSvcParaSvcNom(servico, 1) + "#" + idSessao;
	}

	/**
	 * retorna o ID de uma nova sessao.
	 */
	public static synchronized long criarSessao() {
		return ++ultimoIdSessao;
	}

	public static synchronized void registrarConexao(long idSessao, ConexaoTransfArquivos conexao) {
		conexoes.put(Long.valueOf(idSessao), conexao);
	}

	/**
	 * retira a conexao registrada sob o ID da sessao, ou retorna null.
	 */
	public static synchronized ConexaoTransfArquivos retirarConexao(long idSessao) {
		return (ConexaoTransfArquivos)conexoes.remove(Long.valueOf(idSessao));
	}
}
