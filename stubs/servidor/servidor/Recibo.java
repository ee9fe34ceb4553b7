// Substituto do servidor de transmissão da Receita Federal: código próprio, escrito a partir
// do lado cliente do protocolo (serpro.receitanet.ReceiptMessage e ReciboGravador).
package servidor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * O recibo de um arquivo recebido: um texto feito dos campos da mensagem PGD e do envio, com um número derivado deles.
 */
final class Recibo {

	private static final int SEM_MULTA = 0;

	private static final int COM_MULTA = 2;

	private final String chave;

	private final String numero;

	private final String texto;

	private final boolean comMulta;

	private final boolean assinado;

	/**
	 * @param prazo o instante depois do qual a entrega tem multa, ou <code>null</code> para nunca
	 */
	Recibo(final Mensagem pgd, final byte[] envio, final Date dataServidor, final Date prazo) {
		this.chave = chave(pgd);
		this.comMulta = prazo != null && dataServidor.after(prazo);
		this.assinado = pgd.getNumero("NUM_ASS") > 0;

		final String dados = "NI: " + pgd.getTexto("NI") + "\n"
				+ "TP_NI: " + pgd.getTexto("TP_NI") + "\n"
				+ "TP_ARQ: " + pgd.getNumero("TP_ARQ") + "\n"
				+ "P_COMP: " + pgd.getNumero("P_COMP") + "\n"
				+ "A_COMP: " + pgd.getNumero("A_COMP") + "\n"
				+ "HASH: " + hex(Atendimento.md5(envio)) + "\n"
				+ "DATA: " + new SimpleDateFormat(Transporte.FORMATO_DATA).format(dataServidor) + "\n";
		this.numero = String.format("%010d", new BigInteger(1, sha1(dados)).mod(BigInteger.TEN.pow(10)));
		this.texto = "RECIBO DE ENTREGA - RECEITANET (servidor substituto)\n" + dados + "RECIBO: " + numero + "\n";
	}

	/**
	 * @return a chave de um envio: o seu hash de transmissão e o NI
	 */
	static String chave(final Mensagem pgd) {
		final byte[] hash = pgd.getBytes("HASH_TRANS");
		return (hash == null ? "" : hex(hash)) + "/" + pgd.getTexto("NI");
	}

	String getChave() {
		return chave;
	}

	String getNumero() {
		return numero;
	}

	/**
	 * @param restantes quantos recibos ainda vêm depois deste
	 * @return a mensagem de recibo
	 */
	byte[] gerarMensagem(final int restantes) {
		final String mensagem = "Arquivo recebido com sucesso" + (comMulta ? ", ap\u00f3s o prazo (sujeito a multa)" : "")
				+ ". Recibo n\u00ba " + numero + ".";
		return new Mensagem(Atendimento.MSG_RECIBO)
				.comNumero("TIPO_REC", comMulta ? COM_MULTA : SEM_MULTA, 1)
				.comBooleano("ASSINADO", assinado)
				.comBooleano("EXTRACAO", false)
				.comTexto("ARQUIVO", texto)
				.comTexto("TEXTO", mensagem)
				.comNumero("RECIBOS_RESTANTES", restantes, 4)
				.gerar();
	}

	private static byte[] sha1(final String texto) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.ISO_8859_1));
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(final byte[] bytes) {
		return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
	}
}
