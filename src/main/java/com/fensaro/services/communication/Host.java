package com.fensaro.services.communication;

import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;

import java.io.Serializable;

/**
 * Endereco de uma maquina na rede. Um endereco em branco eh valido: um
 * servico nomeado pode ainda nao conhecer o seu host.
 */
public class Host implements Serializable {

	private static final long serialVersionUID = 1L;

	private String endereco;

	/**
	 * construtor da classe.
	 * @param endereco nome ou IP da maquina.
	 * @throws ExcecaoParametroInvalido se o endereco for nulo.
	 */
	public Host(String endereco) throws ExcecaoParametroInvalido {
		if (endereco == null) {
			throw new ExcecaoParametroInvalido("COM009");
		}
		this.endereco = endereco;
	}

	public String getEndereco() {
		return endereco;
	}

	public String toString() {
		return endereco;
	}
}
