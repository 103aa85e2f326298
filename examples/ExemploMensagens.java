import com.fensaro.services.communication.Host;
import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.messaging.ControladorDeMensagens;
import com.fensaro.services.communication.messaging.Mensagem;
import com.fensaro.services.communication.messaging.TratadorDeMensagensImediatas;
import com.fensaro.services.communication.messaging.TratadorDeMensagensNaoImediatas;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Exemplo: dois nos trocam uma mensagem sincrona e uma assincrona.
 *
 * primeiro no': porta nome dirFilas
 *   espera a mensagem assincrona e termina.
 * segundo no':  porta nome dirFilas hostDoPrimeiro portaDoPrimeiro texto
 *   envia o texto de forma sincrona (mostra a resposta) e assincrona, e
 *   termina quando a mensagem assincrona foi entregue.
 */
public class ExemploMensagens {

	public static class MsgTexto extends Mensagem {

		private static final long serialVersionUID = 1L;

		private String texto;

		public MsgTexto(String texto) {
			this.texto = texto;
		}

		public String getTexto() {
			return texto;
		}
	}

	public static void main(String[] args) throws Exception {
		// as threads do no' herdam este class loader, que conhece MsgTexto
		Thread.currentThread().setContextClassLoader(ExemploMensagens.class.getClassLoader());
		final CountDownLatch fim = new CountDownLatch(1);
		ControladorDeMensagens.cadastrarTratadorMsgImediatas(MsgTexto.class,
			new TratadorDeMensagensImediatas() {
				public Mensagem tratarMensagem(Servico origem, Mensagem msg) {
					String texto = ((MsgTexto)msg).getTexto();
					System.out.println(">>> sincrona de " + origem + ": " + texto);
					return new MsgTexto("recebido '" + texto + "'");
				}
			});
		ControladorDeMensagens.cadastrarTratadorMsgNaoImediatas(MsgTexto.class,
			new TratadorDeMensagensNaoImediatas() {
				public void tratarMensagem(Servico origem, Mensagem msg) {
					System.out.println(">>> assincrona de " + origem + ": " +
						((MsgTexto)msg).getTexto());
					fim.countDown();
				}
			});
		Properties config = new Properties();
		config.setProperty("dirFilas", args[2]);
		ControladorDeMensagens.iniciar(new Servico(new Host("localhost"), args[0]), args[1], config);
		if (args.length == 3) {
			fim.await();
		} else {
			Servico outro = new Servico(new Host(args[3]), args[4]);
			MsgTexto resp = (MsgTexto)ControladorDeMensagens.enviarMensagemSincrona(outro,
				new MsgTexto(args[5]));
			System.out.println(">>> resposta: " + resp.getTexto());
			ControladorDeMensagens.enviarMensagemAssincrona(outro, new MsgTexto(args[5]));
			while (ControladorDeMensagens.getQuantidadeMensagens(outro) > 0) {
				Thread.sleep(100);
			}
		}
		ControladorDeMensagens.finalizar();
	}
}
