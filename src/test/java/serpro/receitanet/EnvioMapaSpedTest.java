package serpro.receitanet;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static serpro.receitanet.ServidorEmTeste.numeroRecibo;
import static serpro.receitanet.ServidorEmTeste.recibo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servidor.ServidorReceita;

/**
 * Arquivos descritos por um mapa ({@link Receitanet#enviar}) e arquivos do SPED
 * ({@link ReceitanetSPED#enviarSPED}), transmitidos ao servidor substituto.
 */
class EnvioMapaSpedTest {

	/**
	 * Started once in iniciar and stopped in parar, so all tests of the class send to the same
	 * server.
	 */
	private static ServidorReceita servidor;

	/**
	 * RSA key pair that signs both the certificate and every CMS signature made by assinar.
	 */
	private static KeyPair chaves;

	/**
	 * Self-signed: subject and issuer are the same name, and it is signed with its own private
	 * key.
	 */
	private static X509Certificate certificado;

	/**
	 * A fresh temporary folder per test, so the files and ".REC" receipts of one test never reach
	 * the next.
	 */
	@TempDir
	File pasta;

	@BeforeAll
	static void iniciar() throws Exception {
		servidor = ServidorEmTeste.iniciar(true, null);
		final KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		gerador.initialize(2048);
		chaves = gerador.generateKeyPair();
		final X500Name titular = new X500Name("CN=Contribuinte SPED de Teste");
		final long agora = System.currentTimeMillis();
		// Validity runs from one day (86400000 ms) before to one day after the start of the class,
		// so the certificate is valid while the tests run.
		certificado = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(titular,
				BigInteger.ONE, new Date(agora - 86400000L), new Date(agora + 86400000L), titular, chaves.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(chaves.getPrivate())));
	}

	@AfterAll
	static void parar() throws IOException {
		servidor.parar();
	}

	/** Assinatura CMS (PKCS#7) destacada do conteúdo, com o certificado do signatário. */
	private static byte[] assinar(final byte[] conteudo, final String algoritmo) throws Exception {
		// Content is read from the second argument; the signer carries the certificate, and the
		// certificate also goes into the CMS certificate set.
		final CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		gerador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder(algoritmo).build(chaves.getPrivate()), certificado));
		gerador.addCertificates(new JcaCertStore(List.of(certificado)));
		// The false argument leaves the content out of the signature (detached), so the returned
		// bytes are only the signature and can be appended after the content.
		return gerador.generate(new CMSProcessableByteArray(conteudo), false).getEncoded();
	}

	/** Um arquivo qualquer e o mapa que o descreve, sem assinaturas. */
	private Map<String, Object> mapa(final String nome) throws Exception {
		// Each call writes its own nome + ".TXT", so the several maps built in one test do not
		// overwrite each other's file.
		final byte[] conteudo = ("CONTEUDO DO ARQUIVO " + nome + "\n").getBytes(ISO_8859_1);
		final File arquivo = new File(pasta, nome + ".TXT");
		Files.write(arquivo.toPath(), conteudo);
		final Map<String, Object> mapa = new HashMap<>();
		mapa.put(Receitanet.ARQUIVO, arquivo);
		mapa.put(Receitanet.ID_ARQUIVO, 3021);
		mapa.put(Receitanet.NI, "12345678000195");
		mapa.put(Receitanet.NOME, "EMPRESA DO MAPA");
		mapa.put(Receitanet.TIPO_NI, "CNPJ");
		mapa.put(Receitanet.UF, "DF");
		mapa.put(Receitanet.INDICADOR_RETIFICADOR, Receitanet.VALOR_INDICADOR_RETIFICADOR_ORIGINAL);
		mapa.put(Receitanet.PERIODO_COMPETENCIA, 0);
		mapa.put(Receitanet.ANO_COMPETENCIA, 2024);
		// MD5 of exactly the bytes written, because this map declares no signatures and the hash
		// covers the whole file.
		mapa.put(Receitanet.HASH_ARQUIVO, MessageDigest.getInstance("MD5").digest(conteudo));
		mapa.put(Receitanet.VERSAO_DESENVOLVIMENTO, false);
		mapa.put(Receitanet.QUANTIDADE_ASSINATURAS, 0);
		mapa.put(Receitanet.EXERCICIO_PA, "2024");
		mapa.put(Receitanet.EXERCICIO_ARQUIVO, "2024");
		mapa.put(Receitanet.VERSAO_PA, 1);
		mapa.put(Receitanet.IDENTIFICADOR_SISTEMA, "ECF2024");
		mapa.put(Receitanet.CONTROLE_RFB, "1234567890");
		mapa.put("ext_origem", "teste");
		return mapa;
	}

	/**
	 * Um arquivo do SPED: o conteúdo seguido de duas assinaturas destacadas dele (SHA-256 e SHA-1), e o mapa que o
	 * descreve, com o hash do conteúdo no algoritmo dado.
	 */
	private Map<String, Object> sped(final String nome, final String algoritmoHash) throws Exception {
		// For nome "SPED" the line is 35 bytes, so the content is 40 × 35 = 1400 bytes; the
		// signatures are written after it.
		final byte[] conteudo = ("|0000|LECD|01012024|31122024|" + nome + "|\n").repeat(40).getBytes(ISO_8859_1);
		final byte[] primeira = assinar(conteudo, "SHA256withRSA");
		final byte[] segunda = assinar(conteudo, "SHA1withRSA");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(conteudo);
		bytes.write(primeira);
		bytes.write(segunda);
		final File arquivo = new File(pasta, nome + ".TXT");
		Files.write(arquivo.toPath(), bytes.toByteArray());
		final long tamanho = conteudo.length;
		final Map<String, Object> mapa = new HashMap<>();
		mapa.put(ReceitanetSPED.ARQUIVO, arquivo);
		mapa.put(ReceitanetSPED.ID_ARQUIVO, 3021);
		mapa.put(ReceitanetSPED.NI, "12345678000195");
		mapa.put(ReceitanetSPED.TIPO_NI, "CNPJ");
		mapa.put(ReceitanetSPED.UF, "DF");
		mapa.put(ReceitanetSPED.INDICADOR_RETIFICADOR, ReceitanetSPED.VALOR_INDICADOR_RETIFICADOR_ORIGINAL);
		mapa.put(ReceitanetSPED.PERIODO_COMPETENCIA, 0);
		mapa.put(ReceitanetSPED.ANO_COMPETENCIA, 2024);
		mapa.put(ReceitanetSPED.HASH_ARQUIVO, MessageDigest.getInstance(algoritmoHash).digest(conteudo));
		mapa.put(ReceitanetSPED.VERSAO_DESENVOLVIMENTO, false);
		mapa.put(ReceitanetSPED.QUANTIDADE_ASSINATURAS, 2);
		// Positions are byte offsets into the file, and the ends are inclusive. With 1400 bytes of
		// content and signatures of P and S bytes, the starts are {1400, 1400+P} and the ends are
		// {1399+P, 1399+P+S}.
		mapa.put(ReceitanetSPED.LISTA_POSICOES_INICIO_ASSINATURAS, new long[] { tamanho, tamanho + primeira.length });
		mapa.put(ReceitanetSPED.LISTA_POSICOES_FIM_ASSINATURAS,
				new long[] { tamanho + primeira.length - 1, tamanho + primeira.length + segunda.length - 1 });
		// Size of the signed content alone, which is also the offset where the first signature
		// begins.
		mapa.put(ReceitanetSPED.TAMANHO_ARQUIVO_SEM_ASSINATURAS, tamanho);
		return mapa;
	}

	/** O recibo gravado ao lado do arquivo traz o número anunciado na mensagem. */
	private static String assertRecibo(final Map<String, Object> mapa, final String mensagem) throws IOException {
		// The message must start with the success text; numeroRecibo then extracts the receipt
		// number from it, and that number has to appear in the receipt file.
		assertTrue(mensagem.startsWith("Arquivo recebido com sucesso."), mensagem);
		final String texto = recibo((File) mapa.get(Receitanet.ARQUIVO));
		assertTrue(texto.contains("RECIBO: " + numeroRecibo(mensagem)), texto);
		return texto;
	}

	private static void assertFalha(final String esperada, final int retorno, final StringBuffer mensagem) {
		// The code 1 is checked before the message, so a wrong code reports the message text as
		// its explanation.
		assertEquals(1, retorno, mensagem.toString());
		assertEquals(esperada, mensagem.toString());
	}

	private static String erro(final String chave) {
		// The expected text is taken from a MensagemException built with the same key, so the test
		// does not repeat the text itself.
		return new MensagemException(chave).getMessage();
	}

	@Test
	void enviaArquivoDescritoPorMapa() throws Exception {
		final Map<String, Object> mapa = mapa("MAPA");
		final StringBuffer mensagem = new StringBuffer();

		// The code, the message and the receipt are all checked for the same call.
		assertEquals(Receitanet.ENVIO_OK, new ControleReceitanet().enviar(mapa, false, mensagem), mensagem.toString());

		// o que o recibo traz de identificação veio do envelope montado com o mapa
		final String recibo = assertRecibo(mapa, mensagem.toString());
		assertAll(() -> assertTrue(recibo.contains("NI: 12345678000195"), recibo),
				() -> assertTrue(recibo.contains("TP_ARQ: 3021"), recibo),
				() -> assertTrue(recibo.contains("A_COMP: 2024"), recibo));
	}

	@Test
	void mapaInvalidoNaoEEnviado() throws Exception {
		// Each invalid map differs from a valid one in one entry only: a String year where an
		// Integer is used, a non-numeric control, an 11-digit control where the valid map has 10,
		// or a count of 1 with empty position arrays.
		final Map<String, Object> tipoErrado = mapa("TIPO");
		tipoErrado.put(Receitanet.ANO_COMPETENCIA, "2024");
		final Map<String, Object> controleNaoNumerico = mapa("CONTROLE");
		controleNaoNumerico.put(Receitanet.CONTROLE_RFB, "12AB");
		final Map<String, Object> controleGrande = mapa("CONTROLE11");
		controleGrande.put(Receitanet.CONTROLE_RFB, "12345678901");
		final Map<String, Object> assinaturasDesencontradas = mapa("ASSINATURAS");
		assinaturasDesencontradas.put(Receitanet.QUANTIDADE_ASSINATURAS, 1);
		assinaturasDesencontradas.put(Receitanet.LISTA_POSICOES_INICIO_ASSINATURAS, new long[0]);
		assinaturasDesencontradas.put(Receitanet.LISTA_POSICOES_FIM_ASSINATURAS, new long[0]);
		final StringBuffer[] mensagens = new StringBuffer[5];
		for (int i = 0; i < mensagens.length; i++) {
			mensagens[i] = new StringBuffer();
		}

		// The first case is a valid map sent with the second argument true, for which the test
		// expects the internal-error message.
		assertAll(
				() -> assertFalha(MensagensReceitanet.getMensagem("controle.erro.erro_interno"),
						new ControleReceitanet().enviar(mapa("ASSINAR"), true, mensagens[0]), mensagens[0]),
				() -> assertFalha(erro("erro.acionamento"),
						new ControleReceitanet().enviar(tipoErrado, false, mensagens[1]), mensagens[1]),
				() -> assertFalha(erro("msg.erro.envelope"),
						new ControleReceitanet().enviar(controleNaoNumerico, false, mensagens[2]), mensagens[2]),
				() -> assertFalha(erro("msg.erro.envelope"),
						new ControleReceitanet().enviar(controleGrande, false, mensagens[3]), mensagens[3]),
				() -> assertFalha(erro("erro.acionamento"),
						new ControleReceitanet().enviar(assinaturasDesencontradas, false, mensagens[4]), mensagens[4]));
		// Only successful sends write a ".REC" into pasta, so an empty list shows that none of the
		// five reached the server.
		assertEquals(0, pasta.list((dir, nome) -> nome.endsWith(".REC")).length, "nada foi transmitido");
	}

	@Test
	void mapaComAssinaturaNaoDeixaOArquivoAberto() throws Exception {
		final Map<String, Object> mapa = mapa("ABERTO");
		// toRealPath resolves links so that it compares with the canonical paths of the descriptor
		// entries below.
		final Path arquivo = ((File) mapa.get(Receitanet.ARQUIVO)).toPath().toRealPath();
		final long tamanho = Files.size(arquivo);
		final byte[] assinatura = assinar(Files.readAllBytes(arquivo), "SHA256withRSA");
		// The signature is appended after the content, so its inclusive range runs from the old
		// size to the old size plus its length minus 1.
		Files.write(arquivo, assinatura, StandardOpenOption.APPEND);
		mapa.put(Receitanet.QUANTIDADE_ASSINATURAS, 1);
		mapa.put(Receitanet.LISTA_POSICOES_INICIO_ASSINATURAS, new long[] { tamanho });
		mapa.put(Receitanet.LISTA_POSICOES_FIM_ASSINATURAS, new long[] { tamanho + assinatura.length - 1 });

		// Only the constructor runs; any stream it leaves open would still show as a descriptor of
		// this process.
		new SignedEnvelopeFile(mapa);

		// Reads the Linux /proc listing of this process's open descriptors; each entry is a link
		// whose canonical path is the file it holds open.
		for (final File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(arquivo.toString().equals(fd.getCanonicalPath()), "descritor aberto: " + fd);
		}
	}

	@Test
	void enviaArquivoSped() throws Exception {
		final Map<String, Object> mapa = sped("SPED", "SHA-256");
		final StringBuffer mensagem = new StringBuffer();

		assertEquals(ReceitanetSPED.ENVIO_OK, new ControleReceitanet().enviarSPED(mapa, mensagem), mensagem.toString());

		assertRecibo(mapa, mensagem.toString());
	}

	@Test
	void enviaVariosArquivosSpedNumaChamada() throws Exception {
		// SHA-256: conferido com o digest das assinaturas; MD5: nenhuma assinatura o tem, conferido com o arquivo
		final List<Map<String, Object>> arquivos = List.of(sped("SPED1", "SHA-256"), sped("SPED2", "MD5"));
		final List<String> mensagens = new ArrayList<>();
		final List<Integer> retornos = new ArrayList<>();

		assertEquals(ReceitanetSPED.ENVIO_OK, new ControleReceitanet().enviarSPED(arquivos, mensagens, retornos),
				mensagens.toString());

		// One return code per file, in the order of the list, and 0 for each; the messages come
		// back in the same order.
		assertEquals(List.of(0, 0), retornos);
		assertRecibo(arquivos.get(0), mensagens.get(0));
		assertRecibo(arquivos.get(1), mensagens.get(1));
	}

	@Test
	void arquivoSpedInvalidoNaoEEnviado() throws Exception {
		// The test expects a 10-byte hash to be rejected as an invalid hash. The zero-filled
		// 32-byte and 16-byte ones have the SHA-256 and MD5 lengths but differ from the real
		// digests.
		final Map<String, Object> hashDesconhecido = sped("HASH10", "SHA-256");
		hashDesconhecido.put(ReceitanetSPED.HASH_ARQUIVO, new byte[10]);
		final Map<String, Object> hashDaAssinaturaDifere = sped("HASH256", "SHA-256");
		hashDaAssinaturaDifere.put(ReceitanetSPED.HASH_ARQUIVO, new byte[32]);
		final Map<String, Object> hashDoArquivoDifere = sped("HASHMD5", "MD5");
		hashDoArquivoDifere.put(ReceitanetSPED.HASH_ARQUIVO, new byte[16]);
		final Map<String, Object> quantidadeDesencontrada = sped("QUANTIDADE", "SHA-256");
		// Declares 3 signatures while the file and the position arrays hold 2.
		quantidadeDesencontrada.put(ReceitanetSPED.QUANTIDADE_ASSINATURAS, 3);
		final Map<String, Object> posicaoInvertida = sped("POSICAO", "SHA-256");
		// The array is the one stored in the map, so changing it changes the map. An end of 1
		// falls before the first start of 1400.
		final long[] fins = (long[]) posicaoInvertida.get(ReceitanetSPED.LISTA_POSICOES_FIM_ASSINATURAS);
		fins[0] = 1;
		final Map<String, Object> conteudoAlterado = sped("ALTERADO", "SHA-256");
		final File alterado = (File) conteudoAlterado.get(ReceitanetSPED.ARQUIVO);
		final byte[] bytes = Files.readAllBytes(alterado.toPath());
		bytes[1] = '9'; // depois de assinado; o hash declarado é o do conteúdo alterado: só as assinaturas o recusam
		Files.write(alterado.toPath(), bytes);
		conteudoAlterado.put(ReceitanetSPED.HASH_ARQUIVO, MessageDigest.getInstance("SHA-256")
				.digest(Arrays.copyOf(bytes, (int) (long) conteudoAlterado.get(ReceitanetSPED.TAMANHO_ARQUIVO_SEM_ASSINATURAS))));
		final Map<String, Object> tipoBloqueado = sped("BLOQUEADO", "SHA-256");
		// The test expects this file id to be refused with the blocking message.
		tipoBloqueado.put(ReceitanetSPED.ID_ARQUIVO, 1111);

		assertAll(
				() -> assertFalhaSped(erro("msg.erro.arquivo_invalido.hashing_invalido"), hashDesconhecido),
				() -> assertFalhaSped(erro("msg.erro.arquivo_invalido.arquivo_corrompido"), hashDaAssinaturaDifere),
				() -> assertFalhaSped(erro("msg.erro.arquivo_invalido.arquivo_corrompido"), hashDoArquivoDifere),
				() -> assertFalhaSped(erro("erro.acionamento"), quantidadeDesencontrada),
				() -> assertFalhaSped(erro("erro.acionamento"), posicaoInvertida),
				() -> assertFalhaSped(erro("msg.erro.arquivo_invalido.arquivo_corrompido"), conteudoAlterado),
				() -> assertFalhaSped(erro("controle.erro.bloqueio_java"), tipoBloqueado));
		// None of the seven SPED maps may produce a receipt.
		assertEquals(0, pasta.list((dir, nome) -> nome.endsWith(".REC")).length, "nada foi transmitido");
	}

	private static void assertFalhaSped(final String esperada, final Map<String, Object> mapa) {
		final StringBuffer mensagem = new StringBuffer();
		// A new buffer for each map, so the messages of the cases run by assertAll do not mix.
		assertFalha(esperada, new ControleReceitanet().enviarSPED(mapa, mensagem), mensagem);
	}
}
