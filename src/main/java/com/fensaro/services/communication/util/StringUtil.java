package com.fensaro.services.communication.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * completa o texto com o caractere informado ate o tamanho desejado.
	 * @param texto texto original.
	 * @param tamanho tamanho final.
	 * @param caractere caractere de preenchimento.
	 * @param aEsquerda true para completar a esquerda, false a direita.
	 */
	public static String completaString(String texto, int tamanho, char caractere,
		boolean aEsquerda) {
		StringBuffer sb = new StringBuffer();
		for (int i = texto.length(); i < tamanho; i++) {
			sb.append(caractere);
		}
		return aEsquerda ? sb + texto : texto + sb;
	}
}
