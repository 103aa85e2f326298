package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Agrupa as filas de mensagens de um sentido (entrada ou saida): uma
 * FilaDeMensagens por nome de fila, cada uma em seu diretorio sob o diretorio
 * base. As filas ja' existentes no disco sao reabertas na criacao.
 */
final class AgrupamentoFilasDeMensagens {

	private static String logSrc = ClassUtil.obterNomeSimplesClasse(AgrupamentoFilasDeMensagens.class);

	private String dirBase;

	/**
	 * Chave: nome da fila
	 * Valor: FilaDeMensagens
	 */
	private HashMap filas = new HashMap();

	/**
	 * Chave: nome da fila
	 * Valor: Long (marcador de tempo da fila)
	 */
	private HashMap marcadores = new HashMap();

	/**
	 * nomes das filas em processamento.
	 */
	private HashSet emProcessamento = new HashSet();

	/**
	 * construtor da classe: abre as filas presentes no diretorio base.
	 * @param dirBase diretorio base das filas.
	 */
	AgrupamentoFilasDeMensagens(String dirBase)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		this.dirBase = dirBase;
		File dir = new File(dirBase);
		dir.mkdirs();
		File[] dirsFilas = dir.listFiles();
		if (dirsFilas == null) {
			throw new ExcecaoErroAcessoFila("COM069");
		}
		for (int i = 0; i < dirsFilas.length; i++) {
			if (dirsFilas[i].isDirectory()) {
				obterFila(dirsFilas[i].getName());
			}
		}
		Logger.println(logSrc + " -> " + filas.size() + " fila(s) aberta(s) em '" +
			dirBase + "'");
	}

	/**
	 * retorna a fila de nome informado, criando-a se necessario.
	 */
	private synchronized FilaDeMensagens obterFila(String nomeFila)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		FilaDeMensagens fila = (FilaDeMensagens)filas.get(nomeFila);
		if (fila == null) {
			fila = new FilaDeMensagens(dirBase, nomeFila);
			filas.put(nomeFila, fila);
		}
		return fila;
	}

	/**
	 * retorna os nomes das filas que possuem mensagens.
	 */
	synchronized Enumeration buscarListaFilasDisponiveis() {
		Vector nomes = new Vector();
		Iterator i = filas.keySet().iterator();
		while (i.hasNext()) {
			String nome = (String)i.next();
			if (!((FilaDeMensagens)filas.get(nome)).estaVazia()) {
				nomes.add(nome);
			}
		}
		return nomes.elements();
	}

	/**
	 * retorna o instante da ultima falha no tratamento da fila (0 se nunca
	 * marcado).
	 * @throws ExcecaoErroAcessoFila se a fila nao existir.
	 */
	synchronized long getMarcadorDeTempoFila(String nomeFila) throws ExcecaoErroAcessoFila {
		if (!filas.containsKey(nomeFila)) {
			throw new ExcecaoErroAcessoFila("COM069");
		}
		Long marcador = (Long)marcadores.get(nomeFila);
		return (marcador == null) ? 0 : marcador.longValue();
	}

	synchronized void setMarcadorDeTempoFila(String nomeFila, long marcador) {
		marcadores.put(nomeFila, Long.valueOf(marcador));
	}

	/**
	 * marca ou desmarca a fila como em processamento.
	 * @return false se a marcacao foi pedida e a fila ja' estava em
	 *		   processamento, true caso contrario.
	 */
	synchronized boolean setEmProcessamentoFila(String nomeFila, boolean processando) {
		if (!processando) {
			emProcessamento.remove(nomeFila);
			return true;
		}
		return emProcessamento.add(nomeFila);
	}

	/**
	 * insere a mensagem desabilitada no final da fila.
	 * @return o ID da mensagem.
	 */
	long inserirMensagem(String nomeFila, Mensagem mensagem, Servico servico)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		return obterFila(nomeFila).inserirMensagem(mensagem, servico);
	}

	void habilitarMensagem(String nomeFila, long idMsg)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		obterFila(nomeFila).habilitarMensagem(idMsg);
	}

	MensagemFila buscarPrimeiraMensagem(String nomeFila)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido, ExcecaoObjetoInexistente,
		FilaDeMensagens.ExcecaoMensagemDesabilitada {
		return obterFila(nomeFila).buscarPrimeiraMensagem();
	}

	void removerPrimeiraMensagem(String nomeFila)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido, ExcecaoObjetoInexistente {
		obterFila(nomeFila).removerPrimeiraMensagem();
	}

	void removerMensagem(String nomeFila, long idMsg)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		obterFila(nomeFila).removerMensagem(idMsg);
	}

	long getQuantidadeMensagens(String nomeFila)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		return obterFila(nomeFila).getQuantidadeMensagens();
	}

	boolean isMensagemNaFila(String nomeFila, Class classeMsg, String chave)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		return obterFila(nomeFila).isMensagemNaFila(classeMsg, chave);
	}

	void limparFila(String nomeFila) throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		obterFila(nomeFila).limparFila();
	}

	/**
	 * remove as mensagens da classe informada de todas as filas.
	 */
	synchronized void removerMensagensTipo(Class tipo) throws ExcecaoErroAcessoFila {
		Iterator i = filas.values().iterator();
		while (i.hasNext()) {
			((FilaDeMensagens)i.next()).removerMensagensTipo(tipo);
		}
	}

	/**
	 * renomeia a fila, levando as suas mensagens para o novo nome.
	 */
	synchronized void renomearFila(String nomeFila, String novoNome)
		throws ExcecaoErroAcessoFila, ExcecaoParametroInvalido {
		FilaDeMensagens fila = obterFila(nomeFila);
		fila.renomearFila(novoNome);
		filas.remove(nomeFila);
		marcadores.remove(nomeFila);
		filas.put(fila.getNomeFila(), fila);
	}
}
