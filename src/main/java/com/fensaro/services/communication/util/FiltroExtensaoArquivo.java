package com.fensaro.services.communication.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * aceita os arquivos cujo nome termina com a extensao informada.
 */
public class FiltroExtensaoArquivo implements FilenameFilter {

	private String extensao;

	public FiltroExtensaoArquivo(String extensao) {
		this.extensao = extensao;
	}

	public boolean accept(File dir, String nome) {
		return nome.endsWith(extensao);
	}
}
