package com.fensaro.services.communication.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Fluxo de objetos que resolve as classes pelo class loader de contexto da
 * thread, para receber as classes de mensagem da aplicacao.
 */
class ObjectInputStreamClassLoader extends ObjectInputStream {

	ObjectInputStreamClassLoader(InputStream entrada) throws IOException {
		super(entrada);
	}

	protected Class resolveClass(ObjectStreamClass desc)
		throws IOException, ClassNotFoundException {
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
