package com.fensaro.services.communication.util;

public final class ClassUtil {

	private ClassUtil() {
	}

	/**
	 * retorna o nome da classe sem o pacote.
	 */
	public static String obterNomeSimplesClasse(Class classe) {
		String nome = classe.getName();
		return nome.substring(nome.lastIndexOf('.') + 1);
	}
}
