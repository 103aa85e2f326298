package com.fensaro.services.communication.messaging.filetransfer;

/**
 * Tipos de conexao de transferencia de arquivos.
 */
public interface ConstantesTransfArquivos {

	int TIPO_CONEXAO_CMD = 1;
	int TIPO_CONEXAO_DAD = 2;
}
