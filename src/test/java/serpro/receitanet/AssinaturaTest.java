/*
 * Tests transmission with a digital signature against a substitute server started once for the
 * class, with two self-signed PKCS#12 files written into the configuration folder before the first
 * test and deleted after the last. Each case goes through enviar, which runs the send on the test
 * thread while a background thread watches for certificate dialogs and answers them on the Swing
 * event thread, so the number of dialogs answered is part of the result. Files with an envelope
 * are a legacy declaration with GeradorEnvelope output appended, whose MD5 either matches the
 * content or has one bit flipped. Tests that expect a refusal check that the folder holds only the
 * file that was sent.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static serpro.receitanet.ServidorEmTeste.recibo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.ToIntFunction;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jsignnet.gui.DialogoCertificados;
import serpro.receitanet.envelope.GeradorEnvelope;
import servidor.ServidorReceita;

/**
 * Assinatura digital na transmissão: {@link Receitanet#ASSINAR} abre o diálogo de certificados (os PKCS#12 da pasta de
 * configuração), {@link Receitanet#ASSINAR_ULTIMO_CERTIFICADO} reusa o último certificado, e a assinatura vai ao
 * servidor substituto, que a confere com o envio. Precisa de um display (Xvfb): o diálogo é respondido como o usuário.
 */
class AssinaturaTest {

	/**
	 * responder picks the list entry whose file name equals one of these two names. SENHA protects
	 * both the key entry and the store, so any other password fails when the dialog opens the
	 * file.
	 */
	private static final String CERTIFICADO_1 = "assinatura-teste-1.p12";
	private static final String CERTIFICADO_2 = "assinatura-teste-2.p12";
	private static final String SENHA = "senha-do-teste";

	private static ServidorReceita servidor;
	/**
	 * The subjects differ, so comparing against the first certificate of the held chain shows
	 * which file was actually used to sign.
	 */
	private static X509Certificate titular1;
	private static X509Certificate titular2;

	/**
	 * Each test gets a fresh folder. Tests that list a folder's contents use subfolders from
	 * novaPasta so that every listing sees a single file.
	 */
	@TempDir
	File pasta;

	@BeforeAll
	static void iniciar() throws Exception {
		// One server serves every test and is stopped in parar.
		servidor = ServidorEmTeste.iniciar(true, null);
		titular1 = gravarCertificado(CERTIFICADO_1, "CN=TITULAR UM:11111111111");
		titular2 = gravarCertificado(CERTIFICADO_2, "CN=TITULAR DOIS:22222222222");
	}

	@AfterAll
	static void parar() throws IOException {
		servidor.parar();
		// The certificates live in the shared configuration folder, not in the temporary folder,
		// so they have to be deleted here or they would stay there.
		new File(ReceitanetUtils.getDiretorioConfig(), CERTIFICADO_1).delete();
		new File(ReceitanetUtils.getDiretorioConfig(), CERTIFICADO_2).delete();
	}

	@Test
	void assinaPeloDialogoEEnvia() throws Exception {
		File arquivo = new DeclaracaoTeste().ni("30000000001", TipoIdentificacao.CPF).gravar(pasta);

		Envio envio = enviar(arquivo, Receitanet.ASSINAR, CERTIFICADO_1, SENHA);

		assertEquals(Receitanet.ENVIO_OK, envio.retorno(), envio.mensagem());
		assertTrue(envio.mensagem().startsWith("Arquivo recebido com sucesso. Recibo n\u00ba "), envio.mensagem());
		assertEquals(1, envio.dialogos());
		// After one dialog that chose CERTIFICADO_1, the held chain starts with titular1's
		// certificate.
		assertEquals(titular1, CertificateHolder.getCertificate().getCadeiaCertificados()[0]);
	}

	@Test
	void assinaComOUltimoCertificadoSemDialogo() throws Exception {
		File primeiro = new DeclaracaoTeste().ni("30000000002", TipoIdentificacao.CPF).gravar(pasta);
		File segundo = new DeclaracaoTeste().ni("30000000003", TipoIdentificacao.CPF).gravar(pasta);
		// Choosing CERTIFICADO_2 through the dialog makes it the last certificate used. The second
		// send names CERTIFICADO_1, so any dialog that did appear would switch the holder. The
		// zero dialog count and titular2 still being held prove that no dialog was shown.
		Envio escolha = enviar(primeiro, Receitanet.ASSINAR, CERTIFICADO_2, SENHA);
		assertEquals(Receitanet.ENVIO_OK, escolha.retorno(), escolha.mensagem());

		Envio envio = enviar(segundo, Receitanet.ASSINAR_ULTIMO_CERTIFICADO, CERTIFICADO_1, SENHA);

		assertEquals(Receitanet.ENVIO_OK, envio.retorno(), envio.mensagem());
		assertEquals(0, envio.dialogos());
		assertEquals(titular2, CertificateHolder.getCertificate().getCadeiaCertificados()[0]);
	}

	@Test
	void enviaArquivoComEnvelopeComoEsta() throws Exception {
		File arquivo = comEnvelope(pasta, "30000000004", true, true);

		Envio envio = enviar(arquivo, Receitanet.NAO_ASSINAR, null, null);

		assertEquals(Receitanet.ENVIO_OK, envio.retorno(), envio.mensagem());
		// The receipt's HASH equals the MD5 of the whole file, envelope included, so the bytes on
		// disk were sent unchanged.
		assertTrue(recibo(arquivo).contains("HASH: " + md5Hex(arquivo)), "o envio é o arquivo com o seu envelope");
	}

	@Test
	void assinaArquivoComEnvelope() throws Exception {
		File arquivo = comEnvelope(pasta, "30000000005", true, true);

		Envio envio = enviar(arquivo, Receitanet.ASSINAR, CERTIFICADO_1, SENHA);

		assertEquals(Receitanet.ENVIO_OK, envio.retorno(), envio.mensagem());
		assertEquals(1, envio.dialogos());
		// With signing, the bytes sent are not the bytes on disk, so the receipt's hash differs
		// from the file's MD5.
		assertFalse(recibo(arquivo).contains("HASH: " + md5Hex(arquivo)), "o envio leva um envelope novo, com a assinatura");
	}

	@Test
	void dialogoCanceladoOuSenhaErradaNaoEnvia() throws Exception {
		// These are separate subfolders because assertNaoEnviado requires each parent folder to
		// hold only its own file.
		File cancelado = new DeclaracaoTeste().ni("30000000006", TipoIdentificacao.CPF).gravar(novaPasta("cancelado"));
		File senhaErrada = new DeclaracaoTeste().ni("30000000007", TipoIdentificacao.CPF).gravar(novaPasta("senha"));

		// A null password makes responder click Cancelar. A wrong password goes through the
		// default button. Each case counts exactly one dialog.
		Envio cancelamento = enviar(cancelado, Receitanet.ASSINAR, CERTIFICADO_1, null);
		Envio erro = enviar(senhaErrada, Receitanet.ASSINAR, CERTIFICADO_1, "senha-errada");

		assertAll(
				() -> assertNaoEnviado(cancelamento, new CancelamentoException("cancelamento.assinatura"), cancelado),
				() -> assertEquals(1, cancelamento.dialogos()),
				() -> assertNaoEnviado(erro, new DigitalSignatureException(), senhaErrada),
				() -> assertEquals(1, erro.dialogos()));
	}

	@Test
	void arquivoQueNaoPodeSerAssinadoNaoEnvia() throws Exception {
		File naoCertificavel = new DeclaracaoTeste().ni("30000000008", TipoIdentificacao.CPF)
				.alterarCabecalho(115, "0") // indicador de arquivo certificável: o arquivo não pode ser assinado
				.gravar(novaPasta("declaracao"));
		File envelopeNaoCertificavel = comEnvelope(novaPasta("envelope"), "30000000009", false, true);
		// There are three refusals: the header flag set to 0, an envelope built with certificavel
		// false, and one opened object that is sent twice.
		File jaAssinado = comEnvelope(novaPasta("assinado"), "30000000010", true, true);
		ControleReceitanet controle = new ControleReceitanet();
		// This object is opened once and reused. The first sendSingle must succeed, and the second
		// call on the same object must fail with the signature-blocked message without showing any
		// dialog.
		ArquivoTransmissao aberto = controle.openFile(jaAssinado, null);
		Envio primeiro = enviar(msg -> controle.sendSingle(null, aberto, true, msg), CERTIFICADO_1, SENHA);
		assertEquals(Receitanet.ENVIO_OK, primeiro.retorno(), primeiro.mensagem());

		Envio outraVez = enviar(msg -> controle.sendSingle(null, aberto, true, msg), CERTIFICADO_1, SENHA);

		DigitalSignatureException impedida = new DigitalSignatureException("msg.erro.assinatura_impedida");
		assertAll(
				() -> assertNaoEnviado(enviar(naoCertificavel, Receitanet.ASSINAR, CERTIFICADO_1, SENHA), impedida,
						naoCertificavel),
				() -> assertNaoEnviado(enviar(envelopeNaoCertificavel, Receitanet.ASSINAR, CERTIFICADO_1, SENHA),
						impedida, envelopeNaoCertificavel),
				() -> assertEquals(Receitanet.ENVIO_ERRO, outraVez.retorno()),
				() -> assertEquals(impedida.getMessage(), outraVez.mensagem()),
				() -> assertEquals(0, outraVez.dialogos()));
	}

	@Test
	void envelopeComHashQueNaoConfereERecusadoAntesDoEnvio() throws Exception {
		// With hashConfere false, the envelope's MD5 differs from the content, so the file is
		// rejected as corrupt before any dialog opens and nothing is written beside it.
		File arquivo = comEnvelope(pasta, "30000000011", true, false);

		Envio envio = enviar(arquivo, Receitanet.ASSINAR, CERTIFICADO_1, SENHA);

		assertNaoEnviado(envio, new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido"), arquivo);
		assertEquals(0, envio.dialogos());
	}

	/**
	 * The record holds the return code, the message the library wrote into the buffer, and the
	 * number of distinct certificate dialogs that were answered.
	 */
	private record Envio(int retorno, String mensagem, int dialogos) {
	}

	private static Envio enviar(File arquivo, int tipo, String certificado, String senha) throws Exception {
		// A new ControleReceitanet is made for each send, with no parent window.
		return enviar(msg -> new ControleReceitanet().enviarDeclaracao(null, arquivo, tipo, msg), certificado, senha);
	}

	/**
	 * Envia respondendo, como o usuário, a cada diálogo de certificados que aparecer: escolhe o certificado, digita a
	 * senha e assina, ou cancela quando a senha é <code>null</code>.
	 */
	private static Envio enviar(ToIntFunction<StringBuffer> envio, String certificado, String senha)
			throws Exception {
		// The set tracks windows by identity, so a dialog that is still showing on later polls is
		// answered only once. Its size becomes the dialog count.
		Set<Window> respondidos = Collections.newSetFromMap(new IdentityHashMap<>());
		// The dialog appears while the send blocks the test thread, so a separate thread polls the
		// open windows every 50 ms.
		Thread usuario = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window janela : Window.getWindows()) {
					if (janela instanceof DialogoCertificados && janela.isShowing() && respondidos.add(janela)) {
						// add is checked before scheduling the answer, and the components are only
						// touched on the event thread.
						SwingUtilities.invokeLater(() -> responder((DialogoCertificados) janela, certificado, senha));
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt that arrives during sleep clears the flag, so the loop
					// condition would not see it. The thread returns here instead.
					return;
				}
			}
		});
		usuario.start();
		StringBuffer mensagem = new StringBuffer();
		int retorno;
		try {
			retorno = envio.applyAsInt(mensagem);
		} finally {
			// Interrupting and joining in finally stops the poller even if the send throws, and
			// respondidos is read only after the poller has ended.
			usuario.interrupt();
			usuario.join();
		}
		return new Envio(retorno, mensagem.toString(), respondidos.size());
	}

	private static void responder(DialogoCertificados dialogo, String certificado, String senha) {
		// The list elements are cast to File and matched by name. If no name matches, the
		// selection stays as the dialog set it.
		JList<?> lista = componente(dialogo, JList.class, null);
		for (int i = 0; i < lista.getModel().getSize(); i++) {
			if (((File) lista.getModel().getElementAt(i)).getName().equals(certificado)) {
				lista.setSelectedIndex(i);
			}
		}
		componente(dialogo, JPasswordField.class, null).setText(senha);
		if (senha == null) {
			componente(dialogo, AbstractButton.class, "Cancelar").doClick();
		} else {
			// Confirming uses the root pane's default button, while Cancelar is found by its
			// label.
			dialogo.getRootPane().getDefaultButton().doClick();
		}
	}

	/**
	 * This is a depth-first search in component order. It returns the first match, or null if
	 * nothing matches. When texto is given, the match is cast to AbstractButton, so texto only
	 * suits button types.
	 */
	private static <T extends Component> T componente(Container raiz, Class<T> tipo, String texto) {
		for (Component filho : raiz.getComponents()) {
			if (tipo.isInstance(filho) && (texto == null || texto.equals(((AbstractButton) filho).getText()))) {
				return tipo.cast(filho);
			}
			if (filho instanceof Container) {
				T achado = componente((Container) filho, tipo, texto);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}

	/** Recusado antes do envio: a mensagem do erro, e nem recibo nem recusa do servidor ao lado do arquivo. */
	private static void assertNaoEnviado(Envio envio, ReceitanetException esperado, File arquivo) {
		assertEquals(Receitanet.ENVIO_ERRO, envio.retorno(), arquivo.getName());
		assertEquals(esperado.getMessage(), envio.mensagem(), arquivo.getName());
		// The listing must be exactly the sent file: neither a receipt nor a refusal file was
		// written next to it.
		assertArrayEquals(new String[] { arquivo.getName() }, arquivo.getParentFile().list(), arquivo.getName());
	}

	private File novaPasta(String nome) {
		File nova = new File(pasta, nome);
		nova.mkdir();
		return nova;
	}

	/** Uma declaração seguida de um envelope cujo hash é o MD5 do conteúdo (ou não confere). */
	private static File comEnvelope(File pasta, String ni, boolean certificavel, boolean hashConfere) throws Exception {
		File arquivo = new DeclaracaoTeste().ni(ni, TipoIdentificacao.CPF).gravar(pasta);
		// The MD5 is taken over the declaration alone, before the envelope is appended.
		byte[] hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(arquivo.toPath()));
		if (!hashConfere) {
			// XOR with 1 flips the lowest bit, for example a first byte of 0x3a becomes 0x3b, so
			// the hash no longer matches.
			hash[0] ^= 1;
		}
		GeradorEnvelope gerador = new GeradorEnvelope();
		gerador.setNI(ni, "CPF");
		gerador.setNome("CONTRIBUINTE DO ENVELOPE");
		gerador.setSistema("ECF2024");
		gerador.setCodigoTipoArquivo(3021);
		gerador.setControleRFB(1234567890L);
		gerador.setCertificavel(certificavel);
		gerador.setDesenvolvimento(false);
		gerador.setHashArquivo(hash);
		// The file becomes the declaration followed directly by the envelope bytes.
		Files.write(arquivo.toPath(), gerador.gerarEnvelope(), StandardOpenOption.APPEND);
		return arquivo;
	}

	private static String md5Hex(File arquivo) throws Exception {
		// This is lowercase hex of the whole file, envelope included, which is the form the
		// receipt assertions compare against.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(arquivo.toPath())));
	}

	/** Grava na pasta de configuração um PKCS#12 com uma chave RSA e o seu certificado autoassinado. */
	private static X509Certificate gravarCertificado(String arquivo, String titular) throws Exception {
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		gerador.initialize(2048);
		// A new 2048-bit RSA pair is made for each certificate file.
		KeyPair par = gerador.generateKeyPair();
		X500Name nome = new X500Name(titular);
		long agora = System.currentTimeMillis();
		// The certificate is self-signed, with the same name as subject and issuer and the current
		// milliseconds as serial. It is valid from 60_000 ms (one minute) before now until
		// 86_400_000 ms (one day) after.
		X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				nome, BigInteger.valueOf(agora), new Date(agora - 60_000), new Date(agora + 86_400_000), nome,
				par.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
		KeyStore repositorio = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty PKCS12 store. The key is stored under alias "titular"
		// with SENHA, and the same password is used for the store.
		repositorio.load(null, null);
		repositorio.setKeyEntry("titular", par.getPrivate(), SENHA.toCharArray(), new Certificate[] { certificado });
		try (OutputStream saida = new FileOutputStream(new File(ReceitanetUtils.getDiretorioConfig(), arquivo))) {
			repositorio.store(saida, SENHA.toCharArray());
		}
		return certificado;
	}
}
