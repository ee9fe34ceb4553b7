/*
 * Provides the AES and RSA operations used on the transmission channel. Each instance lazily
 * builds one AES key, one 16-byte IV and one encrypting and one decrypting cipher, and caches them
 * so that cifrar and decifrar on the same instance agree; EscritorCifrado and LeitorCifrado call
 * these once per length-prefixed block. The static RSA methods use the server public key taken
 * from CertificadoServidor and the BC provider, which the static initializer registers when the
 * class loads, before any method can run.
 */
package serpro.receitanet;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class Criptografia {

	/**
	 * Retorna o vetor de inicialização da criptografia simétrica.
	 * 
	 * @return o vetor de inicialização.
	 */
	public final byte[] getIv() {
		// The array is created once per instance, so the encrypting and decrypting ciphers of that
		// instance are both initialized with identical IV bytes.
		if (iv != null) {
			return iv;
		}
		// Sixteen bytes matches the AES block size that CBC mode requires for its IV.
		iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	/**
	 * Retorna a chave simétrica desta criptografia, a mesma para cifrar e decifrar.
	 * 
	 * @return a chave obtida de {@link #getChaveSimetrica()} no primeiro uso.
	 */
	public final Key getChave() {
		// The key is cached per instance so that both ciphers use it; whichever of cifrar or
		// decifrar runs first decides it.
		if (chave == null) {
			chave = getChaveSimetrica();
		}
		return chave;
	}

	/**
	 * Constroi a chave simétrica AES. Fora de produção, a chave é gerada uma vez e reaproveitada.
	 * 
	 * @return a chave criada pelo provedor SunJCE.
	 */
	public static Key getChaveSimetrica() {
		// Outside production, the first generated key is kept in the static field and returned to
		// every later caller and instance; in production this check is skipped and each call
		// produces a fresh key.
		if (!MensagensReceitanet.getBooleano("build.producao") && chaveSimetrica != null) {
			return chaveSimetrica;
		}

		final String nomeAlgoritmo = "AES/CBC/PKCS5Padding";

		final KeyGenerator geradorChaves;
		try {
			// For "AES/CBC/PKCS5Padding", indexOf returns 3 and substring(0, 3) gives "AES", the
			// bare algorithm name KeyGenerator expects; a name without '/' would be used whole.
			int indice = nomeAlgoritmo.indexOf('/');
			geradorChaves = KeyGenerator.getInstance(
					indice != -1 ? nomeAlgoritmo.substring(0, indice) : nomeAlgoritmo,
					"SunJCE");
		} catch (final NoSuchAlgorithmException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final NoSuchProviderException e) {
			throw new ErroInternoException("Biblioteca Bouncy Castle não foi encontrada.", e);
		}

		// This requests a 128-bit AES key.
		geradorChaves.init(128);

		// The flag is read again here, and only the non-production branch stores the key for
		// reuse.
		if (MensagensReceitanet.getBooleano("build.producao")) {
			return geradorChaves.generateKey();
		} else {
			chaveSimetrica = geradorChaves.generateKey();
			return chaveSimetrica;
		}
	}

	/**
	 * Cifra os bytes enviados com AES.
	 * 
	 * @param dados os dados em bytes a serem criptografados.
	 * @return os bytes originais em formato cifrado com o AES.
	 */
	public final byte[] cifrar(final byte[] dados) {
		try {
			final Cipher cifrador;
			// The cipher is initialized only on the first call. After each doFinal a JCE cipher
			// returns to its initialized state, so every call encrypts its input as an independent
			// message with the same key and IV.
			if (this.cifrador != null) {
				cifrador = this.cifrador;
			} else {

				cifrador = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");

				final IvParameterSpec vetorInicializacao = new IvParameterSpec(getIv());
				cifrador.init(Cipher.ENCRYPT_MODE, getChave(), vetorInicializacao);

				this.cifrador = cifrador;
			}

			// PKCS5 padding always adds between 1 and 16 bytes. For example, 20 input bytes become
			// 32 and exactly 16 bytes also become 32, so the output is never empty.
			return cifrador.doFinal(dados);

		} catch (final NoSuchAlgorithmException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final NoSuchPaddingException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final InvalidKeyException e) {
			throw new ErroInternoException("Chave criptográfica escolhida incorretamente.", e);
		} catch (final IllegalStateException e) {
			throw new ErroInternoException("Cifra criptográfica não inicializada.", e);
		} catch (final IllegalBlockSizeException e) {
			throw new ErroInternoException("Cifra não suporta dados do tamanho informado.", e);
		} catch (final BadPaddingException e) {
			throw new ErroInternoException("Cifra não suporta dados do tamanho informado.", e);
		} catch (final NoSuchProviderException e) {
			throw new ErroInternoException("Biblioteca Bouncy Castle não foi encontrada.", e);
		} catch (final InvalidAlgorithmParameterException e) {
			throw new ErroInternoException("Parâmetro de algoritmo criptográfico inválido.", e);
		}
	}

	/**
	 * Reverses cifrar with the same caching, key and IV. Input therefore decrypts only if it was
	 * produced with this instance's key and IV, or with an identical one.
	 */
	public final byte[] decifrar(final byte[] dados) {
		try {
			final Cipher decifrador;
			if (this.decifrador != null) {
				decifrador = this.decifrador;
			} else {

				decifrador = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");

				final IvParameterSpec vetorInicializacao = new IvParameterSpec(getIv());
				decifrador.init(Cipher.DECRYPT_MODE, getChave(), vetorInicializacao);

				this.decifrador = decifrador;
			}

			// Each call must receive one complete ciphertext. A length that is not a multiple of
			// 16 raises IllegalBlockSizeException, and a wrong key or corrupted data usually
			// raises BadPaddingException; both end as ErroInternoException.
			return decifrador.doFinal(dados);

		} catch (final NoSuchAlgorithmException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final NoSuchPaddingException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final InvalidKeyException e) {
			throw new ErroInternoException("Chave criptográfica escolhida incorretamente.", e);
		} catch (final IllegalStateException e) {
			throw new ErroInternoException("Cifra criptográfica não inicializada.", e);
		} catch (final IllegalBlockSizeException e) {
			throw new ErroInternoException("Cifra não suporta dados do tamanho informado.", e);
		} catch (final BadPaddingException e) {
			throw new ErroInternoException("Cifra não suporta dados do tamanho informado.", e);
		} catch (final NoSuchProviderException e) {
			throw new ErroInternoException("Biblioteca Bouncy Castle não foi encontrada.", e);
		} catch (final InvalidAlgorithmParameterException e) {
			throw new ErroInternoException("Parâmetro de algoritmo criptográfico inválido.", e);
		}
	}

	/**
	 * A new BC cipher is built on every call, with nothing cached. With PKCS#1 v1.5 padding, the
	 * input can be at most the modulus length minus 11 bytes, for example 245 bytes for a 2048-bit
	 * key.
	 */
	static public byte[] cifrarRsa(final byte[] dados, final PublicKey chavePublica) {
		try {
			final Cipher cifrador = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			cifrador.init(Cipher.ENCRYPT_MODE, chavePublica);

			return cifrador.doFinal(dados);

		} catch (final NoSuchAlgorithmException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final NoSuchPaddingException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final InvalidKeyException e) {
			throw new ErroInternoException("Chave criptográfica escolhida incorretamente.", e);
		} catch (final IllegalStateException e) {
			throw new ErroInternoException("Cifra criptográfica não inicializada.", e);
		} catch (final IllegalBlockSizeException e) {
			throw new ErroInternoException("Cifra não suporta dados do tamanho informado.", e);
		} catch (final BadPaddingException e) {
			throw new ErroInternoException("Cifra não suporta dados do tamanho informado.", e);
		} catch (final NoSuchProviderException e) {
			throw new ErroInternoException("Biblioteca Bouncy Castle não foi encontrada.", e);
		}
	}

	/**
	 * Decrypting with a public key recovers data that was encrypted with the matching private key.
	 */
	static public byte[] decifrarRsa(final byte[] dados, final PublicKey chavePublica) {
		try {
			final Cipher decifrador = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			decifrador.init(Cipher.DECRYPT_MODE, chavePublica);

			return decifrador.doFinal(dados);

		} catch (final NoSuchAlgorithmException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final NoSuchPaddingException e) {
			throw new ErroInternoException("Máquina Java inadequada. Não possui criptografia desejada.", e);
		} catch (final InvalidKeyException e) {
			throw new ErroInternoException("Chave criptográfica escolhida incorretamente.", e);
		} catch (final IllegalStateException e) {
			throw new ErroInternoException("Cifra criptográfica não inicializada.", e);
		} catch (final IllegalBlockSizeException e) {
			throw new ErroInternoException("Cifra não suporta dados do tamanho informado.", e);
		} catch (final BadPaddingException e) {
			// Unlike the other failures, a padding error here becomes an ErroControle with the
			// transmission key. This means data that does not match the key is reported as a
			// transmission problem rather than an internal one.
			throw new ErroControle("controle.erro.transmissao", e)
					.comDetalhe("Cifra não suporta dados do tamanho informado.");
		} catch (final NoSuchProviderException e) {
			throw new ErroInternoException("Biblioteca Bouncy Castle não foi encontrada.", e);
		}
	}

	/**
	 * Recupera a chave pública do servidor.
	 * 
	 * @return a chave pública.
	 */
	public static PublicKey getChavePublica() {
		// The key is read from the bundled certificate on first use and then kept for all callers.
		if (chavePublica == null) {
			final X509Certificate certificado = CertificadoServidor.getCertificado();
			chavePublica = certificado.getPublicKey();
		}

		return chavePublica;
	}

	/**
	 * Static and shared by every instance and by both RSA methods through getChavePublica.
	 */
	private static PublicKey chavePublica;

	/**
	 * Filled only outside production, where it lets every instance share one AES key.
	 */
	private static Key chaveSimetrica;

	private Key chave;

	/**
	 * These fields are per instance and are set on first use by cifrar and decifrar respectively.
	 */
	private Cipher cifrador;

	private Cipher decifrador;

	/**
	 * Per-instance IV, filled by getIv and shared by both ciphers.
	 */
	private byte[] iv;

	static {
		// Adiciona o BouncyCastle para ser usado no processamento criptográfico.
		Security.addProvider(new BouncyCastleProvider());
	}
}
