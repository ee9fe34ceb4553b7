package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

import jsignnet.aplicacao.Hash;
import jsignnet.aplicacao.JSignNet;
import jsignnet.aplicacao.ValidadorAssinatura;
import jsignnet.erro.ErroAoLerAssinatura;
import jsignnet.erro.JSignException;

import serpro.receitanet.util.PrefixInputStream;

/**
 * Representação de uma assinatura digital.
 */
public final class AssinaturaDigital {

	/**
	 * Cria AssinaturaDigital a partir de um <code>byte[]</code>.
	 * 
	 * @param dados Assinatura (dados do CMS/PKCS7).
	 */
	public AssinaturaDigital(final byte[] dados) {
		try {
			// The algorithm is read first, so bytes that cannot be parsed fail here. Nothing is
			// read from a file, so inicio and fim stay 0 and carregada is false.
			this.algoritmo = JSignNet.getValidadorAssinatura().getAlgoritmoAssinatura(dados);
		} catch (final ErroAoLerAssinatura e) {
			throw new DigitalSignatureException("erro.assinatura.digital", e);
		}
		this.assinatura = dados;
		this.carregada = false;
	}
	
	/**
	 * Cria AssinaturaDigital a partir de um arquivo e o intervalo desta
	 * assinatura digital no arquivo.
	 * 
	 * @param arquivo Arquivo do qual a assinatura será extraída.
	 * @param inicio Posição do início da assinatura no arquivo (inclusivo).
	 * @param fim Posição do fim da assinatura no arquivo (inclusivo).
	 */
	public AssinaturaDigital(final RandomAccessFile arquivo, final long inicio, final long fim) {
		// Both ends are inclusive and fim may equal inicio. For example, inicio 100 and fim 355
		// give 256 bytes.
		if (inicio < 0 || fim < 0 || fim - inicio < 0) {
			throw new FalhaException("erro.acionamento").comDetalhe(
					"Posição inválida de assinatura digital (" + inicio + "," + fim + ").").registrar();
		}
		try {
			final long tamanho = fim - inicio + 1;
			this.assinatura = new byte[(int) tamanho];
			arquivo.seek(inicio);
			final int bytesLidos;
			// A single read call. Any shortfall is reported as a read error, not retried.
			if ((bytesLidos = arquivo.read(this.assinatura)) < tamanho) {
				throw new LeituraArquivoException("msg.erro.leitura_assinatura")
						.registrar().comDetalhe("Assinatura: Foram lidos " + bytesLidos + " bytes e esperavam-se " + tamanho + " bytes.");
			}
			this.inicio = inicio;
			this.fim = fim;
			this.algoritmo = JSignNet.getValidadorAssinatura().getAlgoritmoAssinatura(this.assinatura);
			this.carregada = true;
		} catch (final IOException e) {
			throw new LeituraArquivoException("msg.erro.leitura_assinatura", e);
		}
	}

	public final boolean isCarregada() {
		return this.carregada;
	}

	/**
	 * The first element's algorithm is the reference. An empty array returns true.
	 */
	public static boolean todosMesmoAlgoritmo(final AssinaturaDigital[] assinaturas) {
		Hash algoritmo = null;
		for (int i = 0; i < assinaturas.length; i++) {
			final AssinaturaDigital assinatura = assinaturas[i];
			if (algoritmo == null) {
				algoritmo = assinatura.algoritmo;
			}
			if (algoritmo.equals(assinatura.algoritmo) == false) {
				return false;
			}
		}
		return true;
	}

	public final byte[] getAssinatura() {
		// Returns a copy so callers cannot change the stored signature.
		return this.assinatura.clone();
	}
	
	public final long getFim() {
		return this.fim;
	}

	public final long getInicio() {
		return this.inicio;
	}
		
	/**
	 * Define a assinatura anterior como sendo <code>digital</code>. Ao verificar
	 * a assinatura atual, se uma outra é referenciada com um algoritmo de hashing
	 * compatível, o digest desta assinatura <code>digital</code> será reutilizado.
	 * 
	 * @param digital Assinatura anterior.
	 */	
	public final void setAnterior(final AssinaturaDigital digital) {
		this.anterior = digital;
	}

	/**
	 * Retorna o digest de arquivo anteriormente digerido com o mesmo algoritmo de hashing
	 * da assinatura atual, ou <code>null</code> se nenhum tiver sido gerado.
	 * 
	 * @param atual Assinatura atual.
	 * @return Digest de arquivo compatível.
	 */
	private byte[] buscarDigestAnterior(final AssinaturaDigital atual) {
		// Starts at this and follows anterior. It skips atual itself and any signature with a
		// different algorithm. The result is null if the chain runs out, or if the match has not
		// been verified yet.
		AssinaturaDigital pont = this;
		while (
				pont == atual
				|| pont.algoritmo.equals(atual.algoritmo) == false) {
			if (pont.anterior == null) {
				return null;
			}
			pont = pont.anterior;
		}
		return pont.digest;
	}

	/**
	 * Realiza a verificação da assinatura digital.
	 *
	 * @param arquivo Arquivo consumido durante a verificação.
	 * @param tamanho Quantidade de bytes do arquivo considerada na verificação.
	 * @return <code>true</code> quando verificada, <code>false</code>
	 * caso contrário.
	 */
	public final boolean verificar(final File arquivo, final long tamanho, ProgressMonitor progresso) throws IOException {
		try {
			// Reuses a previous digest so the same file is not hashed again. Progress only starts
			// when hashing is actually needed.
			this.digest = buscarDigestAnterior(this);
			if (this.digest == null) {
				progresso.start();
				if (this.algoritmo == null) {
					throw new UnsupportedOperationException("Algoritmo de hashing não disponível.");
				}
				// Hashes only the first tamanho bytes of the file.
				this.digest = this.algoritmo.geraDigest(
						new PrefixInputStream(new BufferedInputStream(new FileInputStream(arquivo)), tamanho), 
						progresso);
				// A null digest is treated as cancellation.
				if (this.digest == null) {
					throw new CancelamentoException("cancelamento.verificacao.assinatura");
				}
			}

			final ValidadorAssinatura validador = JSignNet.getValidadorAssinatura();
			return validador.verificar(this.assinatura, this.digest);
		} catch (final JSignException e) {
			throw new MensagemException("erro.verificacao_assinatura.generico", e).registrar();
		} catch (final NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException("Algoritmo de hashing " + this.algoritmo + " não disponível.");
		}
	}

	public final Hash getAlgoritmo() {
		return this.algoritmo;
	}

	public final byte[] getDigest() {
		if (this.digest == null) {
			return null;
		}
		// Null until verificar has produced or reused a digest.
		return this.digest.clone();
	}
	
	private long fim, inicio;
	private byte[] assinatura;
	private Hash algoritmo;
	private byte[] digest;
	private AssinaturaDigital anterior;
	private boolean carregada;
	
}
