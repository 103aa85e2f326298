package com.fensaro.services.communication.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Fluxo de objetos que resolve as classes pelo class loader de contexto da
 * thread, para receber as classes de mensagem da aplicacao. Com uma classe
 * aceita, recusa qualquer outra antes de carrega-la.
 */
class ObjectInputStreamClassLoader extends ObjectInputStream {

	private Class classeAceita = null;

	ObjectInputStreamClassLoader(InputStream entrada) throws IOException {
		super(entrada);
	}

	ObjectInputStreamClassLoader(InputStream entrada, Class classeAceita) throws IOException {
		super(entrada);
		this.classeAceita = classeAceita;
	}

	protected Class resolveClass(ObjectStreamClass desc)
		throws IOException, ClassNotFoundException {
		if (classeAceita != null && !classeAceita.getName().equals(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "classe nao aceita");
		}
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			try {
				return Class.forName(desc.getName(), false, cl);
			} catch (ClassNotFoundException e) {
				// segue com a resolucao padrao
			}
		}
		return super.resolveClass(desc);
	}
}
