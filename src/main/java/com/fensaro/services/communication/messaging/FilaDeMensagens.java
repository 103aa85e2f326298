package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ByteUtil;
import com.fensaro.services.communication.util.ClassUtil;
import com.fensaro.services.communication.util.FiltroExtensaoArquivo;
import com.fensaro.services.communication.util.StreamUtil;
import com.fensaro.services.communication.util.StringUtil;
import com.fensaro.services.communication.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Esta classe representa uma fila de mensagens local. Ela é usada para
 * persistência de mensagens de serviços locais/remotos. Cada fila é
 * representada por um diretório local no sistema de arquivos.
 */
class FilaDeMensagens
{
	private static String logSrc= ClassUtil.obterNomeSimplesClasse(FilaDeMensagens.class);

	private final static String EXT_ARQ_MSG = ".dat";
	private final static String EXT_ARQ_MSG_DES = ".tmp";
	private final static String NOME_ARQ_CTRL = "!control.dat";
	private final static int TAM_NOME_ARQ_MSG = 20;

	private String nomeFila;
	private String dirBase;
	private String dirFila;

	// guarda o id da primeira msg da fila ou 0 se não houver mensagens
	private long idPrimeiraMsg = 0;
	private long ultimoId = 0;
	private File arqControle;

	private HashMap cacheChaveIdMsgIdent = new HashMap();
	private HashMap cacheIdChaveMsgIdent = new HashMap();
	private HashMap mapaIdChaveMsgIdentTemp = new HashMap();

	/**
	 * Construtor que recebe o diretório base da fila e o nome desta.
	 */
	FilaDeMensagens(String dirBase, String nomeFila) throws
		ExcecaoParametroInvalido, ExcecaoErroAcessoFila
	{
		setNomeFila(nomeFila);
		if (dirFila == null)
			dirFila = "";

		if (dirBase == null)
			dirBase = "";
		// The base is trimmed and ends with a separator unless empty. An empty base puts the queue
		// directory relative to the working directory, e.g. "q1/".
		dirBase = dirBase.trim();
		if (!(dirBase.endsWith(File.separator)) && !(dirBase.equals("")))
			dirBase = dirBase.concat(File.separator);
		this.dirBase = dirBase;
		dirFila = dirBase + getNomeFila() + File.separator;
		estabelecerFila();
	}

	/**
	 * Recalcula os IDs da primeira e da última mensagem a partir dos arquivos
	 * presentes no diretório da fila. Chamado quando o arquivo de controle
	 * da fila (identificação da primeira/última mensagem) está corrompido ou
	 * inexistente. Arquivos da fila que não contenham o padrão correto (nnn.dat
	 * ou nnn.tmp, onde nnn = 20 dígitos) serão ignorados.
	 */
	private synchronized void contingenciaArqControle(File dFila)
	{
		String msgDebug = logSrc + "::contingenciaArqControle() -> ";
		String[] msgs;
		String extensao;
		int j, tamLista;
		int tipo = 0;
		long idMsg;
		boolean valido;

		// Both .dat and .tmp files feed the min/max, so ids of disabled messages are counted too.
		for(tipo= 0; tipo < 2; tipo++) { 
			extensao = (tipo == 0) ? EXT_ARQ_MSG : EXT_ARQ_MSG_DES;
			msgs = dFila.list(new FiltroExtensaoArquivo(extensao));
			tamLista = msgs.length;
			//...Dar uma lida nos arquivos para pegar o id da primeira e ultima msgs
			for(int i = 0; i < tamLista; i++)
			{
				idMsg = 0;
				// checa nro de digitos e .extensao
				j = msgs[i].indexOf('.');
				// A name must be exactly 20 characters plus the extension, e.g.
				// "00000000000000000042.dat" gives id 42, matching the zero padding of
				// obterNomeArqMsg. Twenty-digit values above Long.MAX_VALUE fail parsing and are
				// skipped.
				valido = (msgs[i].length() == (TAM_NOME_ARQ_MSG + extensao.length()));
				valido = valido && (j == TAM_NOME_ARQ_MSG);
				if (valido) {
					try {
						idMsg = Long.parseLong(msgs[i].substring(0, j));
					} catch (Exception e) {
					  	Logger.println(msgDebug + "erro de parsing em '" + msgs[i] + "'");
						valido = false;
					}
				}
				if (valido) {
					// Zero means "not set yet", so the first valid id seeds both the lowest and
					// the highest id.
					if (this.idPrimeiraMsg == 0)
						this.idPrimeiraMsg = idMsg;
					else if (idMsg < this.idPrimeiraMsg)
						this.idPrimeiraMsg = idMsg;
					if (this.ultimoId == 0)
						this.ultimoId = idMsg;
					else if (idMsg > this.ultimoId)
						this.ultimoId = idMsg;
				}
			}
		}
	}

	/**
	 * Prepara a fila local, realizando a atualização do arquivo de controle da
	 * fila, excluindo as mensagens desabilitadas e montando o cache de
	 * mensagens identificadas.
	 */
	private synchronized void estabelecerFila() throws ExcecaoErroAcessoFila
	{
		File dFila = new File(dirFila);

		// cria a hierarquia completa
		dFila.mkdirs();

		// checa dir fila
		if (!dFila.exists() || !dFila.isDirectory())
			throw new ExcecaoErroAcessoFila("COM069");

		// montando o nome do arq de controle
		arqControle = new File(dirFila + NOME_ARQ_CTRL);

		String[] msgs;
		long idMsg;
		int i, tamLista;

		//	excluir arq msg da fila que estejam aguardando edição (desabilitados)
		msgs = dFila.list(new FiltroExtensaoArquivo(EXT_ARQ_MSG_DES));
		tamLista = msgs.length;
		for (i = 0; i < tamLista; i++)
		{
			// dirFila already ends with a separator. java.io.File folds the doubled separator.
			File f = new File(dirFila + File.separator + msgs[i]);
			f.delete();
		}

		// obter dados do arquivo de controle
		if (lerArqControle())
		  	encontrarIdPrimeiraMensagem();
		else
		{
			contingenciaArqControle(dFila);
			gravarArqControle();
		}
				
		//...Montar o cache de msgs identificaveis
		for (idMsg= idPrimeiraMsg; idMsg > 0 && idMsg <= ultimoId; idMsg++) {
		  try {
			MensagemFila msgFila = buscarMensagemHabilitada(idMsg);
			Mensagem msg = msgFila.getMensagem();
			if (msg != null && msg instanceof MensagemIdentificada) {
			  String chave = ((MensagemIdentificada)msg).getChave();
			  if (chave != null) {
				String strMsgId = idMsg + "";
				String chaveNova = msg.getClass().getName() + ":" + chave;
				this.cacheChaveIdMsgIdent.put(chaveNova, strMsgId);
				this.cacheIdChaveMsgIdent.put(strMsgId, chaveNova);
			  }
			}
		  } catch (Exception e) {}
		}
	}

	synchronized String getNomeFila()
	{
		return nomeFila;
	}

	private synchronized void setNomeFila(String nomeFila)
		throws ExcecaoParametroInvalido
	{
		// Null or blank names are rejected. The stored name is trimmed.
		if (nomeFila == null || nomeFila.trim().equals(""))
			throw new ExcecaoParametroInvalido("COM117");

		this.nomeFila = nomeFila.trim();
	}

	/**
	 * Grava as informacoes sobre o histórico da fila.
	 */
	private synchronized void gravarArqControle() throws ExcecaoErroAcessoFila
	{
		String msgDebug = logSrc + "::gravarArqControle() -> ";
		// The old file is deleted first, so if every retry fails the queue has no control file and
		// the next open rebuilds it by scanning.
		arqControle.delete();
		FileOutputStream fos = null;
		long marcador = System.currentTimeMillis();
		Exception erro = null;

		// Retries opening for up to 2000 ms, sleeping 50 ms between tries (about 40 attempts).
		while(fos == null && ((System.currentTimeMillis() - marcador) < 2000)) {
			try {
				fos = new FileOutputStream(arqControle);
			} catch(FileNotFoundException e) { 
				// captura mensagem de erro e marca erro
				Logger.println(e);
				Logger.println(msgDebug + "tentando recuperar-se de erro na "
							+ "criacao do arq controle para " + "'" + dirFila + "'...");
				erro = e;

				try {
					Thread.sleep(50);
				} catch (Exception it) {}
			}
		}

		// se não abriu lança exceção
		if (fos == null) {
		  	Logger.println(msgDebug + "erro criando arq controle para" + " '" +
				dirFila + "'");
			if (erro != null) Logger.println(erro);
			throw new ExcecaoErroAcessoFila("COM070", erro);
		}

		// grava os 2 atributos: id da 1a msg e id da ultima msg
		try {
			// The write order must match lerArqControle: first id, then last id, 8 bytes each.
			writeLong(fos, idPrimeiraMsg);
			writeLong(fos, ultimoId);
			StreamUtil.persistData(fos);
		} catch (IOException e) {
			Logger.println(msgDebug + "erro gravando arq controle para" + " '" +
				dirFila + "'");
			Logger.println(e);
			throw new ExcecaoErroAcessoFila("COM070", e);
		} finally {
			try {
				fos.close();
			} catch(Exception e) { 
				Logger.println(e);
			}
		}
	}

	/**
	 * Recupera as informacões sobre o histórico da fila.
	 */
	private synchronized boolean lerArqControle()
	{
		String msgDebug = logSrc + "::lerArqControle() -> ";
		FileInputStream fis = null;
		String msgDebug2 = msgDebug + "arquivo de controle '" + dirFila + "' ";

		// checa a existência do arquivo de controle. Se inexistente, retorna
		// false.
		if (!arqControle.exists())
		{
			Logger.println(msgDebug2 + "inexistente (fila vazia?)");
			return false;
		}

		if (arqControle.isDirectory())
		{
			Logger.println(msgDebug2 + "invalido!");
			return false;
		}
		// The control file must be exactly 16 bytes: two 8-byte longs, first id then last id. Any
		// other length counts as corrupted, and the directory scan rebuilds both values.
		if (arqControle.length() != 16)
		{
			Logger.println(msgDebug2 + "corrompido!");
			return false;
		}

		try
		{
			fis = new FileInputStream(arqControle);
		}
		catch (Exception e)
		{
			Logger.println(msgDebug + "erro abrindo arquivo de controle de '" +
				dirFila + "'");
			Logger.println(e);
			return false;
		}

		boolean retorno = true;
		try
		{
			idPrimeiraMsg = readLong(fis);
			ultimoId = readLong(fis);
		}
		catch (IOException e)
		{
			Logger.println(msgDebug + "erro lendo arquivo de controle de '" +
				dirFila + "'");
			Logger.println(e);
			retorno = false;
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch(Exception e)
			{
				Logger.println(e);
			}
		}
		return retorno;
	}

	/**
	 * Remove todas as mensagens da fila.
	 */
	synchronized void limparFila() throws ExcecaoErroAcessoFila
	{
		Logger.println(logSrc + "::limparFila() -> '" + dirFila + "'");
		if (idPrimeiraMsg == 0)
			return;

		// Every id in the range is tried and errors are ignored. Each removal of the first message
		// moves idPrimeiraMsg forward.
		for (long i = idPrimeiraMsg; i <= ultimoId; i++)
		{
			try
			{
				removerMensagem(i);
			} catch (Exception e)
			{
			}
		}
	}

	private synchronized String obterNomeArqMsg(long idMsg)
	{
		return (dirFila +
			StringUtil.completaString(idMsg + "", TAM_NOME_ARQ_MSG, '0', true) +
			EXT_ARQ_MSG);
	}

	private long readLong(FileInputStream arq) throws IOException
	{
		byte[] num = new byte[8];
		arq.read(num);
		return ByteUtil.byteArrayToLong(num);
	}

	private void writeLong(FileOutputStream arq, long val) throws IOException
	{
		byte[] num = ByteUtil.longToByteArray(val);
		arq.write(num);
	}

	/**
	 * Remove todas as mensagens da fila que tenham a classe igual à passada
	 * como parâmetro (implementações por herança não são removidas). Estas
	 * mensagens são perdidas e <b>irrecuperáveis</b>.
	 * 
	 * @param tipo Classe do objeto de mensagem a ser removido.
	 */
	synchronized void removerMensagensTipo(Class tipo)
		throws ExcecaoErroAcessoFila
	{
		String msgDebug = logSrc + "::removerMensagensTipo() -> ";
		Logger.println(msgDebug + "removendo mensagens tipo '" +
			ClassUtil.obterNomeSimplesClasse(tipo) + "' de '" + dirFila +
			"'");

		if (idPrimeiraMsg == 0)
			return;

		MensagemFila msg;
		for (long i = idPrimeiraMsg; i <= ultimoId; i++)
		{
			try
			{
				msg = buscarMensagem(i);
				// Exact class-name match, so subclasses are kept. An access error stops the loop
				// and propagates. Other errors, such as gaps, are skipped.
				if (msg.getMensagem().getClass().getName().equals(tipo.getName()))
				{
					removerMensagem(i);
					Logger.println(msgDebug + "removida a msg " + i + " de '" +
						dirFila + "'");
				}
			}
			catch (ExcecaoErroAcessoFila e)
			{
				Logger.println(msgDebug + "erro removendo a msg " + i +
					" de '" + dirFila + "'");
				throw e;
			}
			catch (Exception e)
			{
			}
		}
	}

	private synchronized MensagemFila buscarMensagem(long idMsg)
		throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente,
		FilaDeMensagens.ExcecaoMensagemDesabilitada
	{
		String msgDebug = logSrc + "buscarMensagem() -> ";
		FileInputStream fis = null;
		MensagemFila resposta;
		ObjectInputStream in = null;

		// Obter objetos do arquivo na forma de fluxo de objetos
		try {
			fis = new FileInputStream(obterNomeArqMsg(idMsg));
		} catch (FileNotFoundException e) {
			Logger.println(msgDebug + "erro abrindo arquivo da msg " + idMsg +
				" de '" + dirFila + "'");
			Logger.println(e);
			throw new ExcecaoObjetoInexistente("COM071");
		} catch (SecurityException e) {
			throw new ExcecaoErroAcessoFila("COM071", e);
		}

		try
		{
			in = new ObjectInputStreamClassLoader(fis);
			resposta = (MensagemFila)in.readObject();
		}
		catch (Exception e)
		{
			Logger.println(msgDebug + "erro obj stream buscando msg " + idMsg +
				" de '" + dirFila + "'");
			Logger.println(e);
			throw new ExcecaoErroAcessoFila("COM071", e);
		}
		finally
		{
			// fechar o obj stream fecha tambem o arquivo; se nao for possivel,
			// o arquivo e fechado explicitamente
			boolean fechaArq = true;
			if (in != null)
			{
				try
				{
					in.close();
					fechaArq = false;
				}
				catch (Exception e)
				{
					Logger.println(msgDebug +"erro fechando obj stream buscando msg " + idMsg +
						" de '" + dirFila + "'");
					Logger.println(e);
				}
			}
			// fechamento explicito do arquivo
			if (fechaArq) try
			{
				Logger.println(msgDebug + "fechando explicitamente o arquivo da msg " + idMsg +
						" de '" + dirFila + "'!");
				fis.close();
			}
			catch (Exception e)
			{
				Logger.println(e);
			}
		}
		return resposta;
	}

	/**
	 * Encontra o ID da primeira mensagem existente (habilitada ou desabilitada)
	 * a partir do ID atual de primeira mensagem e grava o arquivo de controle.
	 */
	private synchronized void encontrarIdPrimeiraMensagem()
	{
		 long id = idPrimeiraMsg;
		 File f;

		 // Walks upward from the current first id until a .dat or .tmp file exists. Passing
		 // ultimoId sets 0, meaning empty. A failure writing the control file is ignored and the
		 // in-memory values stay.
		 while (id > 0)
		 {
			 f = new File(obterNomeArqMsg(id));
			 if (f.exists())
				 break;
			 f = new File(obterNomeArqMsgDesab(id));
			 if (f.exists())
				 break;
			 if (++id > ultimoId)
				 id = 0;
		 }
		 idPrimeiraMsg = id;
		 try
		 {
			 gravarArqControle();
		 }
		 catch (Exception e)
		 {
		 }
	}

	/**
	 * Retorna a primeira mensagem da fila, desde que ela não esteja
	 * desabilitada.
	 */
	public synchronized MensagemFila buscarPrimeiraMensagem()
		throws ExcecaoErroAcessoFila,
		ExcecaoObjetoInexistente, ExcecaoMensagemDesabilitada
	{
		String msgDebug = logSrc + "::buscarPrimeiraMensagem() -> ";
		if (idPrimeiraMsg == 0)
			throw new ExcecaoObjetoInexistente("COM071");
		Logger.println(msgDebug + "ID da 1a msg de '" + dirFila + "' = " + idPrimeiraMsg);
		return buscarMensagemHabilitada(idPrimeiraMsg);
	}

	/**
	 * Retorna se esta fila está vazia.
	 */
	synchronized boolean estaVazia()
	{
		return (idPrimeiraMsg == 0);
	}

	/**
	 * Insere uma mensagem ao final da fila. A mensagem é gravada desabilitada
	 * e só ficará disponível para processamento depois de habilitada.
	 * 
	 * @return O ID da mensagem.
	 */
	synchronized long inserirMensagem(Mensagem mensagem, Servico servico)
		throws ExcecaoErroAcessoFila
	{
		String msgDebug = "FilaDeMensagens::inserirMensagemFila() -> ";

		//...Preparando o nome do arquivo pelo id da msg
		long idMsg = ultimoId+1;

		MensagemFila msg = new MensagemFila(servico, mensagem, idMsg);

		// Written as .tmp so buscarMensagemHabilitada and removerMensagemHabilitada reject it
		// until habilitarMensagem renames it to .dat.
		File f = new File(obterNomeArqMsgDesab(idMsg));
		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;
		try
		{
			fos = new FileOutputStream(f);
		}
		catch (IOException e)
		{
			Logger.println(msgDebug + "erro criando arquivo msg '" + mensagem +
				"' com ID " + idMsg + " em '" + dirFila + "'");
			Logger.println(e);
			throw new ExcecaoErroAcessoFila("COM021", e);
		}

		try
		{
			// grava objeto da msg em formato de fluxo de objetos
			baos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(baos);
			out.writeObject(msg);
			fos.write(baos.toByteArray());
			StreamUtil.persistData(fos);
		}
		catch (IOException e)
		{
			Logger.println(msgDebug + "erro gravando arquivo msg '" + mensagem +
				"' com ID " + idMsg + " em '" + dirFila + "'");
			Logger.println(e);
			// falhou gravação da mensagem: efetua a liberação do espaço utilizado
			f.delete();
			throw new ExcecaoErroAcessoFila("COM021", e);
		}
		finally
		{
			if (baos != null)
				try { baos.close(); } catch (Exception e) {
				  Logger.println(msgDebug + "erro!");Logger.println(e);}
			try { fos.close(); } catch (Exception e) { Logger.println(e); }
		}
		// atualiza arquivo de controle com ID da primeira msg da fila e id da última
		long bkIdPrimeiraMsg = idPrimeiraMsg;
		if (idPrimeiraMsg == 0)
			idPrimeiraMsg = idMsg;
		ultimoId++;
		try
		{
			gravarArqControle();
		}
		catch (ExcecaoErroAcessoFila e)
		{
			// liberação pois arquivo de controle não foi gravado: efetua a
			// liberação do espaço utilizado pela mensagem
			f.delete();
			ultimoId--;
			Logger.println(msgDebug + "erro gravando arq controle de '" + dirFila +
				"' para a msg '" + mensagem + "' com ID " + idMsg);
			idPrimeiraMsg = bkIdPrimeiraMsg;
			throw e;
		}
		// adiciona no cache, se necessário
		if (mensagem instanceof MensagemIdentificada) {
		  MensagemIdentificada mi = (MensagemIdentificada)mensagem;
		  // The key goes only into the temporary map, so isMensagemNaFila does not report the
		  // message until it is enabled.
		  mapaIdChaveMsgIdentTemp.put(idMsg + "", mensagem.getClass().getName()
									  + ":" + mi.getChave());
		}

		// retorna id da msg inserida 
		Logger.println(msgDebug + "msg '" + mensagem + "' inserida em '" + dirFila +
				"' com ID " + idMsg);
		// After the increment above, ultimoId equals idMsg.
		return ultimoId;
	}

	/**
	 * Remove uma mensagem da fila independentemente da sua posição. Se o ID
	 * 'idMsg' coincidir com o da primeira mensagem, o ID da primeira mensagem
	 * é atualizado.
	 *
	 * @param idMsg Identificador da mensagem a ser removida.
	 * @return Retorna TRUE se a mensagem esteva primeira na fila, ao contrário
	 * retorna FALSE.
	 */
	synchronized boolean removerMensagem(long idMsg)
		throws ExcecaoErroAcessoFila
	{
		String msgDebug = logSrc + "::removerMensagem() -> ";
		Logger.println(msgDebug + "removendo a msg " + idMsg + " de '" +
			dirFila + "'...");
		File f = new File(obterNomeArqMsg(idMsg));
		// Falls back to the .tmp name for a disabled message. A missing id deletes nothing and
		// raises no error.
		if (!f.exists())
			f = new File(obterNomeArqMsgDesab(idMsg));
		// a mensagem pode estar desabilitada, caso em que o arquivo
		// temporario e removido
		f.delete();
		
		//...Atualizando o cache de ids de mensagens identificadas
		String strMsgId = idMsg + "";
		// Only enabled identified messages are in the caches. The temporary map is left as is
		// here.
		String chaveMsgId = (String)cacheIdChaveMsgIdent.get(strMsgId);
		if (chaveMsgId != null) {
		  Logger.println(msgDebug + "removendo a chave '" + chaveMsgId +
						"' da msg " + strMsgId + " do cache de '" + dirFila + "'...");
		  this.cacheChaveIdMsgIdent.remove(chaveMsgId);
		  this.cacheIdChaveMsgIdent.remove(strMsgId);
		}
		// se idMsg for o id da 1a msg, modificar dados do arquivo de
		// controle (id da 1a msg).
		if (idMsg != idPrimeiraMsg)
			return false;
		//...Eh necessario atualizar o arquivos de controle com a nova 1a msg id
		if(idPrimeiraMsg == ultimoId) {
		  idPrimeiraMsg = 0;
		  gravarArqControle();
		} else {
		  // Advances past the removed id and scans forward over any gaps to the next existing
		  // file.
		  idPrimeiraMsg++;
		  // ir para a proxima msg valida
		  encontrarIdPrimeiraMensagem();						
		}
		return true;
	}

	/**
	 * Remove a primeira mensagem da fila, desde que ela não esteja
	 * desabilitada.
	 * 
	 * @throws ExcecaoObjetoInexistente Se a fila estiver vazia ou se a
	 * primeira mensagem estiver desabilitada.
	 */
	synchronized void removerPrimeiraMensagem()
		throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente
	{
		if (idPrimeiraMsg == 0)
			throw new ExcecaoObjetoInexistente("COM072");

		try
		{
			removerMensagemHabilitada(idPrimeiraMsg);
		}
		catch (ExcecaoMensagemDesabilitada e)
		{
		  	throw new ExcecaoObjetoInexistente("COM072");
		}
	}

	/**
	 * Retorna uma mensagem especificada, desde que ela não esteja desabilitada.
	 */
	private synchronized MensagemFila buscarMensagemHabilitada(long idMsg)
		throws ExcecaoErroAcessoFila,
		ExcecaoObjetoInexistente, FilaDeMensagens.ExcecaoMensagemDesabilitada
	{
		File f = new File(obterNomeArqMsgDesab(idMsg));
		// A .tmp file marks the message as disabled even if a .dat file with the same id also
		// exists.
		if (f.exists())
			throw new ExcecaoMensagemDesabilitada(this);

		return buscarMensagem(idMsg);
	}

	synchronized void habilitarMensagem(long idMsg) throws ExcecaoErroAcessoFila
	{
		String msgDebug = logSrc + "::habilitarMensagem() -> ";
		// Mudando o nome do arquivo msg de nro_msg.tmp para nro_msg.dat
		File velho = new File(obterNomeArqMsgDesab(idMsg));
		File novo = new File(obterNomeArqMsg(idMsg));
		try
		{
			// Only when a message is enabled does its key move from the temporary map into both
			// caches, making it visible to isMensagemNaFila.
			if (!velho.renameTo(novo))
				throw new IOException("erro renomeando '" + velho + "'");
			
			String strMsgId = idMsg + "";
			String chaveMsgId = (String)mapaIdChaveMsgIdentTemp.get(strMsgId);
			if (chaveMsgId != null) {
			  Logger.println(msgDebug + "removendo a chave '" + chaveMsgId +
							"' da msg " + strMsgId + " do cache de '" + dirFila + "'...");
			  this.cacheChaveIdMsgIdent.put(chaveMsgId, strMsgId);
			  this.cacheIdChaveMsgIdent.put(strMsgId, chaveMsgId);
			  this.mapaIdChaveMsgIdentTemp.remove(strMsgId);
			}
		} catch (Throwable e) {
			Logger.println(msgDebug + "erro habilitando a msg " + idMsg +
				" de '" + dirFila + "'!");
			Logger.println(e);
			throw new ExcecaoErroAcessoFila("COM021", e);
		}
	}

	private synchronized String obterNomeArqMsgDesab(long idMsg)
	{
		return (dirFila +
			StringUtil.completaString(idMsg + "", TAM_NOME_ARQ_MSG, '0', true) +
			EXT_ARQ_MSG_DES);
	}

	/**
	 * Remove a mensagem idMsg da fila, desde que ela não esteja desabilitada.
	 */
	private synchronized boolean removerMensagemHabilitada(long idMsg)
		throws ExcecaoErroAcessoFila, ExcecaoMensagemDesabilitada
	{
		String msgDebug = logSrc + "::removerMensagemHabilitada() -> ";
		File f = new File(obterNomeArqMsgDesab(idMsg));
		if (f.exists())
		{
			Logger.println(msgDebug + "erro! msg " + idMsg + " de '" +
				this.dirFila + "' esta desabilitada!");
			throw new ExcecaoMensagemDesabilitada(this);
		}
		return removerMensagem(idMsg);
	}

	/**
	 * Retorna a quantidade de mensagens da fila (ultimoId - idPrimeiraMsg + 1,
	 * ou 0 se vazia).
	 */
	synchronized long getQuantidadeMensagens()
	{
		// With first 5 and last 9 this gives 5. Gaps from removed messages are still counted.
		return (idPrimeiraMsg == 0) ? 0 : (ultimoId - idPrimeiraMsg + 1);
	}

	synchronized boolean isMensagemNaFila(Class classeMsg, String chave) {
	//...Verifica a exist. de msg identificada na fila
	  if(!MensagemIdentificada.class.isAssignableFrom(classeMsg)) {
		return false;	//...Classe de msg nao implementa a interface de msg identificada
	  }

	  // monta a chave para o cache, compondo o nome da classe da msg com a chave
	  // de identificacao enviada por ela... e verifica se a msg ja existe na fila
	  return this.cacheChaveIdMsgIdent.get(classeMsg.getName() + ":" + chave) != null;
	}

	/**
	 * Altera o nome da fila para 'novoNome'.
	 */
	synchronized boolean renomearFila(String novoNome) throws
		ExcecaoParametroInvalido, ExcecaoErroAcessoFila
	{
		String msgDebug = logSrc + "::renomearFila() -> ";
		if (novoNome == null || (novoNome = novoNome.trim()).equals(""))
		{
		  	Logger.println(msgDebug + "nome invalido para fila: '" + novoNome +
				"'");
			throw new ExcecaoParametroInvalido("COM117");
		}

		String novoDirFila = dirBase + novoNome + File.separator;
		File novoDir = new File(novoDirFila);
		File velhoDir = new File(dirFila);
		boolean ok = false;

		try
		{
			// The whole directory is renamed. The name, directory and control-file path change
			// only after the rename succeeds. The caches are keyed by id and stay valid.
			ok = velhoDir.renameTo(novoDir);
		}
		catch (Exception e)
		{
		}
		if (!ok)
		{
		  	Logger.println(msgDebug + "erro renomeando fila '" + getNomeFila() +
				"' para '" + novoNome + "' em '" + dirBase + "'");
			throw new ExcecaoErroAcessoFila("COM069");
		}

		Logger.println(msgDebug + "fila '" + getNomeFila() + "' renomeada " +
			"para '" + novoNome + "' em '" + dirBase + "'");
		setNomeFila(novoNome);
		// dirBase does not change, so the queue stays under the same base directory.
		dirFila = novoDirFila;
		arqControle = new File(dirFila + NOME_ARQ_CTRL);
		return true;
	}

	/**
	 * Exceção para indicar que uma mensagem está desabilitada.
	 */
	static class ExcecaoMensagemDesabilitada extends Exception
	{
		private static final long serialVersionUID = -2861974669527328559L;
		private final FilaDeMensagens fila;

		ExcecaoMensagemDesabilitada(FilaDeMensagens fila)
		{
			this.fila = fila;
		}
	}
}
