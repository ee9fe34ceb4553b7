// Substituto do servidor de transmissão da Receita Federal: código próprio, escrito a partir
// do lado cliente do protocolo (serpro.receitanet.Transmitter, PgdMessage, SignatureRequest, PacoteSaida
// e as mensagens lidas por LeitorMensagem).
package servidor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Atende uma conexão: recebe cada arquivo (mensagem PGD, dados de validação, assinaturas e o envio), confere-o e,
 * depois do último, devolve um recibo por arquivo.
 */
final class Atendimento implements Runnable {

	static final int PACOTE_DADOS = 0;

	static final int PACOTE_MENSAGEM = 1;

	static final int MSG_POSICAO_INICIAL = 1;

	static final int MSG_ARQUIVO = 3;

	static final int MSG_RECIBO = 4;

	static final int MSG_SIMPLES = 6;

	static final int MSG_PGD = 0x40;

	static final int MSG_ASSINATURA = 66;

	/** Espera máxima por bytes do envio; passado isso, o envio está incompleto. */
	private static final int ESPERA_ENVIO = 10000;

	private final ServidorReceita servidor;

	private final Socket bruto;

	private Transporte transporte;

	Atendimento(final ServidorReceita servidor, final Socket bruto) {
		this.servidor = servidor;
		this.bruto = bruto;
	}

	@Override
	public void run() {
		try {
			transporte = Transporte.abrir(bruto, servidor.getContextoTls(), servidor.getChavePrivada());
			receberArquivos();
		} catch (final Exception e) {
			System.err.println("Servidor substituto: conex\u00e3o encerrada: " + e);
		} finally {
			try {
				bruto.close();
			} catch (final IOException e) {
				// nada a fazer
			}
			if (transporte != null) {
				transporte.fechar();
			}
		}
	}

	/**
	 * Segue a sequência do Transmitter: para cada arquivo, PGD, [dados de validação], [assinaturas], posição
	 * inicial, envio e, se vier outro arquivo, a mensagem simples; depois do último, os recibos em ordem.
	 */
	private void receberArquivos() throws IOException {
		final List<Recibo> recibos = new ArrayList<>();
		long restantes;
		do {
			final Mensagem pgd = lerMensagem(MSG_PGD);
			// Dados de validação que não couberam na mensagem vêm como dados avulsos.
			receberDados(pgd.getNumero("TAM_DADOS_VAL"));
			receberDados(pgd.getNumero("TAM_DADOS_VAL_CHAVE"));
			final List<Mensagem> assinaturas = new ArrayList<>();
			for (long i = pgd.getNumero("NUM_ASS"); i > 0; i--) {
				assinaturas.add(lerMensagem(MSG_ASSINATURA));
			}

			final String anterior = servidor.getReciboEntregue(Recibo.chave(pgd));
			if (anterior != null) {
				recusar("0002.Arquivo j\u00e1 transmitido anteriormente. Recibo n\u00ba " + anterior + ".");
				return;
			}

			transporte.escreverPacote(PACOTE_MENSAGEM,
					new Mensagem(MSG_POSICAO_INICIAL).comNumero("POS_INICIO", 0, 8).gerar());
			final byte[] envio;
			transporte.setEspera(ESPERA_ENVIO);
			try {
				envio = receberDados(pgd.getNumero("TAM_TRANS"));
			} catch (final SocketTimeoutException e) {
				recusar("0003.Arquivo recebido incompleto.");
				return;
			}
			transporte.setEspera(0);

			final String erro = conferir(pgd, envio, assinaturas);
			if (erro != null) {
				recusar(erro);
				return;
			}
			recibos.add(new Recibo(pgd, envio, transporte.getDataServidor(), servidor.getPrazo()));

			restantes = pgd.getNumero("ARQUIVOS_RESTANTES");
			if (restantes > 0) {
				transporte.escreverPacote(PACOTE_MENSAGEM, new Mensagem(MSG_SIMPLES).gerar());
			}
		} while (restantes > 0);

		for (int i = 0; i < recibos.size(); i++) {
			final Recibo recibo = recibos.get(i);
			transporte.escreverPacote(PACOTE_MENSAGEM, recibo.gerarMensagem(recibos.size() - 1 - i));
			servidor.registrarRecibo(recibo.getChave(), recibo.getNumero());
		}
	}

	/**
	 * @return o texto do erro (<code>NNNN.mensagem</code>), ou <code>null</code> se o arquivo estiver em ordem
	 */
	private static String conferir(final Mensagem pgd, final byte[] envio, final List<Mensagem> assinaturas) {
		final long tamanho = pgd.getNumero("TAM_TRANS");
		if (envio.length != tamanho) {
			return "0003.Tamanho do arquivo recebido (" + envio.length + " bytes) difere do informado (" + tamanho
					+ " bytes).";
		}
		if (!Arrays.equals(md5(envio), pgd.getBytes("HASH_TRANS"))) {
			return "0004.Arquivo corrompido na transmiss\u00e3o: o hash n\u00e3o confere.";
		}
		final long tamanhoAssinado = pgd.getNumero("TAM_ASSINADO");
		for (int i = 0; i < assinaturas.size(); i++) {
			if (!assinaturaValida(assinaturas.get(i), envio, tamanhoAssinado)) {
				return "0005.Assinatura digital " + (i + 1) + " inv\u00e1lida.";
			}
		}
		return null;
	}

	/**
	 * A assinatura (CMS) confere com o certificado que traz e assina os primeiros <code>tamanhoAssinado</code> bytes do
	 * envio, no algoritmo de digest do próprio CMS. Quando traz as suas posições no arquivo (início e fim, inclusivos),
	 * ela deve estar nesse trecho do envio.
	 */
	@SuppressWarnings("unchecked")
	private static boolean assinaturaValida(final Mensagem mensagem, final byte[] envio, final long tamanhoAssinado) {
		final byte[] cms = mensagem.getBytes("ASSIN");
		if (cms == null || tamanhoAssinado > envio.length) {
			return false;
		}
		final List<byte[]> posicoes = mensagem.getTodos("");
		if (posicoes.size() == 2) {
			final long inicio = Mensagem.numero(posicoes.get(0));
			final long fim = Mensagem.numero(posicoes.get(1));
			if (fim >= envio.length || inicio > fim
					|| !Arrays.equals(Arrays.copyOfRange(envio, (int) inicio, (int) fim + 1), cms)) {
				return false;
			}
		}
		try {
			final CMSSignedData assinatura = new CMSSignedData(
					new CMSProcessableByteArray(Arrays.copyOf(envio, (int) tamanhoAssinado)), cms);
			final Collection<SignerInformation> assinantes = assinatura.getSignerInfos().getSigners();
			if (assinantes.isEmpty()) {
				return false;
			}
			for (final SignerInformation assinante : assinantes) {
				final Collection<X509CertificateHolder> certificados = assinatura.getCertificates()
						.getMatches(assinante.getSID());
				if (certificados.isEmpty() || !assinante.verify(new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider("BC").build(certificados.iterator().next()))) {
					return false;
				}
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	static byte[] md5(final byte[] dados) {
		try {
			return MessageDigest.getInstance("MD5").digest(dados);
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Recusa o arquivo: uma mensagem de arquivo com o motivo em TEXTO e sem dados de arquivo, que nem todo cliente tem
	 * onde gravar (o modo servidor transmite da memória).
	 */
	private void recusar(final String motivo) throws IOException {
		final Mensagem mensagem = new Mensagem(MSG_ARQUIVO).comNumero("SUBTIPO", 0, 1).comTexto("TEXTO", motivo);
		transporte.escreverPacote(PACOTE_MENSAGEM, mensagem.gerar());
	}

	private Mensagem lerMensagem(final int codigo) throws IOException {
		final byte[] pacote = transporte.lerPacote();
		if (pacote[0] != PACOTE_MENSAGEM) {
			throw new IOException("Esperava a mensagem " + codigo + " e veio um pacote do tipo " + pacote[0]);
		}
		final Mensagem mensagem = Mensagem.ler(pacote, 1);
		if (mensagem.getCodigo() != codigo) {
			throw new IOException("Esperava a mensagem " + codigo + " e veio a " + mensagem.getCodigo());
		}
		return mensagem;
	}

	/**
	 * Lê pacotes de dados até juntar pelo menos <code>tamanho</code> bytes.
	 */
	private byte[] receberDados(final long tamanho) throws IOException {
		final ByteArrayOutputStream dados = new ByteArrayOutputStream();
		while (dados.size() < tamanho) {
			final byte[] pacote = transporte.lerPacote();
			if (pacote[0] != PACOTE_DADOS) {
				throw new IOException("Esperava dados e veio um pacote do tipo " + pacote[0]);
			}
			dados.write(pacote, 1, pacote.length - 1);
		}
		return dados.toByteArray();
	}
}
