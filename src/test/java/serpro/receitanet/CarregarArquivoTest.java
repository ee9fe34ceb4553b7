/*
 * Tests ControleReceitanet.openFile, the work behind the Carregar button. A legacy declaration
 * built by DeclaracaoTeste opens as a ReceitaFile with the header's fields and passes the CRC
 * check done before transmission. A declaration with a GeradorEnvelope output appended opens as a
 * SignedEnvelopeFile whose fields come from the envelope and whose size excludes it. Each faulty
 * file must raise its own exception type and message key, and the message texts must be distinct.
 * The global message option teste.nao_exibir_mensagens is set once before any test runs.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import serpro.receitanet.envelope.GeradorEnvelope;

/**
 * O trabalho do botão Carregar: {@link ControleReceitanet#openFile(File, javax.swing.JFrame)}.
 */
class CarregarArquivoTest {

	@TempDir
	File pasta;

	@BeforeAll
	static void semDialogos() {
		MensagensReceitanet.definirGlobal("teste.nao_exibir_mensagens", "true");
	}

	private static ArquivoTransmissao abrir(File arquivo) {
		// Each call uses a new controller and no parent frame.
		return new ControleReceitanet().openFile(arquivo, null);
	}

	@Test
	void carregaDeclaracaoLegada() throws IOException {
		DeclaracaoTeste declaracao = new DeclaracaoTeste().ni("12345678000195", TipoIdentificacao.CNPJ)
				.nome("EMPRESA DE TESTE LTDA");
		File arquivo = declaracao.gravar(pasta);

		ArquivoTransmissao at = abrir(arquivo);

		assertInstanceOf(ReceitaFile.class, at);
		assertSame(TipoIdentificacao.CNPJ, at.getTipoIdentificacao());
		assertEquals("12345678000195", at.getNI());
		assertEquals("EMPRESA DE TESTE LTDA", at.getNome().trim());
		// The control number in the header is the CRC32 of the body lines, as computed by
		// DeclaracaoTeste.
		assertEquals(declaracao.getNumeroControle(), at.getControlNumber());
		assertEquals("IRPF2024", at.getSistema());
		assertTrue(at.isCertificavel());
		assertFalse(at.hasSignature());
		// o corpo e o fecho passam na verificação de CRC feita antes da transmissão
		try (VerificadorStream verificador = new VerificadorStream(new BufferedInputStream(new FileInputStream(arquivo)),
				arquivo.getName(), new ArquivoReceitaV2(arquivo).getTamanhoCabecalho())) {
			while (verificador.read() != -1) {
			}
		}
	}

	@Test
	void cabecalhoV1DevolveSoOConteudoQueSegueOIndicadorCertificavel() throws IOException {
		File arquivo = new File(pasta, "V1.DEC");
		// %-111s pads IRPF2024 to 111 characters, so '1' sits at index 111 and is followed by
		// "ABC", three spaces, ten zeros and CRLF. Only "ABC" is expected back.
		Files.writeString(arquivo.toPath(), String.format("%-111s1ABC   0000000000\r\n", "IRPF2024"));

		assertEquals("ABC", new String(new ArquivoReceitaV1(arquivo).getConteudo()));
	}

	@Test
	void carregaArquivoComEnvelope() throws Exception {
		File arquivo = new DeclaracaoTeste().gravar(pasta);
		// The length is taken before the envelope is appended, so the getSize assertion shows the
		// size counts the content only.
		long tamanhoConteudo = arquivo.length();
		GeradorEnvelope gerador = new GeradorEnvelope();
		// The NI, name and system differ from the declaration's defaults (CPF 12345678909,
		// IRPF2024), so each assertion proves the value was read from the envelope.
		gerador.setNI("98765432000198", "CNPJ");
		gerador.setNome("EMPRESA DO ENVELOPE");
		gerador.setSistema("ECF2024");
		gerador.setCodigoTipoArquivo(3021);
		gerador.setControleRFB(1234567890L);
		gerador.setCertificavel(true);
		gerador.setDesenvolvimento(false);
		Files.write(arquivo.toPath(), gerador.gerarEnvelope(), StandardOpenOption.APPEND);

		ArquivoTransmissao at = abrir(arquivo);

		assertInstanceOf(SignedEnvelopeFile.class, at);
		assertSame(TipoIdentificacao.CNPJ, at.getTipoIdentificacao());
		assertEquals("98765432000198", at.getNI());
		assertEquals("EMPRESA DO ENVELOPE", at.getNome());
		assertEquals(1234567890L, at.getControlNumber());
		assertEquals("ECF2024", at.getSistema());
		assertTrue(at.isCertificavel());
		assertEquals(tamanhoConteudo, at.getSize());
	}

	@Test
	void cadaErroAoCarregarTemSuaMensagem() throws IOException {
		File vazio = Files.createFile(new File(pasta, "12345678909-vazio.DEC").toPath()).toFile();
		File copia = new DeclaracaoTeste().gravar(pasta, "12345678909.DBK");
		File outroNome = new DeclaracaoTeste().gravar(pasta, "98765432100.DEC");
		// "#01" plus the 8-character program fills positions 0 to 10, so position 11 starts the
		// PGD year and "2024" becomes "20A4".
		File letras = new DeclaracaoTeste().alterarCabecalho(11, "20A4") // exercício do PGD
				.gravar(pasta, "12345678909-letras.DEC");
		// The file names start with the default NI 12345678909, so only the intended fault is what
		// differs. outroNome alone uses another NI in its name.
		File programaBloqueado = new DeclaracaoTeste().programa("DCRE").gravar(pasta, "12345678909-dcre.DEC");
		File tipoBloqueado = new DeclaracaoTeste().codigoTipo(1111).gravar(pasta, "12345678909-tipo.DEC");

		assertAll(
				() -> assertErro(MensagemException.class, "msg.erro.arquivo_invalido.arquivo_corrompido", vazio),
				() -> assertErro(MensagemException.class, "msg.erro.arquivo_invalido.copia_seguranca", copia),
				() -> assertErro(MensagemException.class, "msg.erro.arquivo_invalido.nome_invalido", outroNome),
				() -> assertErro(MensagemException.class, "msg.erro.arquivo_invalido.declaracao_nao_permitida", letras),
				() -> assertErro(ControleException.class, "controle.erro.bloqueio_java", programaBloqueado),
				() -> assertErro(ControleException.class, "controle.erro.bloqueio_java", tipoBloqueado));
		// There are six cases but five keys, because both blocked cases share
		// controle.erro.bloqueio_java. A set of size 5 proves the texts are all different.
		assertEquals(5, new HashSet<>(List.of(
				MensagensReceitanet.getMensagem("msg.erro.arquivo_invalido.arquivo_corrompido"),
				MensagensReceitanet.getMensagem("msg.erro.arquivo_invalido.copia_seguranca"),
				MensagensReceitanet.getMensagem("msg.erro.arquivo_invalido.nome_invalido"),
				MensagensReceitanet.getMensagem("msg.erro.arquivo_invalido.declaracao_nao_permitida"),
				MensagensReceitanet.getMensagem("controle.erro.bloqueio_java"))).size(),
				"cada erro tem o seu texto");
	}

	private static void assertErro(Class<? extends ReceitanetException> tipo, String chave, File arquivo) {
		ReceitanetException erro = assertThrows(tipo, () -> abrir(arquivo), arquivo.getName());
		// A text starting with "!" is treated here as a key that has no message.
		assertFalse(MensagensReceitanet.getMensagem(chave).startsWith("!"), "sem texto: " + chave);
		// The expected message is built from MensagemException even for ControleException cases,
		// so only the key's text is compared.
		assertEquals(new MensagemException(chave).getMessage(), erro.getMessage(), arquivo.getName());
	}
}
