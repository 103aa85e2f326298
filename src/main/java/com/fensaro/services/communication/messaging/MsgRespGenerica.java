package com.fensaro.services.communication.messaging;

/**
 * Resposta generica: indica o sucesso e leva um objeto de retorno.
 */
public class MsgRespGenerica extends Mensagem {

	private static final long serialVersionUID = 1L;

	private boolean sucesso;

	private Object objRet;

	/**
	 * @param sucesso indica se a solicitacao foi atendida.
	 * @param objRet objeto (serializavel) de retorno.
	 */
	public MsgRespGenerica(boolean sucesso, Object objRet) {
		this.sucesso = sucesso;
		this.objRet = objRet;
	}

	public boolean isSucesso() {
		return sucesso;
	}

	public Object getObjRet() {
		return objRet;
	}
}
