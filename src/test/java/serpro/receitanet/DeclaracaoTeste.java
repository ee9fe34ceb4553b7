package serpro.receitanet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Monta, para os testes, um arquivo .DEC legado: cabeçalho "#01" (layout de ArquivoReceitaV2), corpo
 * terminado pela linha "T9" e fecho "R9", cada linha com o CRC que LinhaReceita e VerificadorStream conferem.
 */
final class DeclaracaoTeste {

	private static final String FIM_LINHA = "\r\n";

	private String ni = "12345678909";
	private TipoIdentificacao tipo = TipoIdentificacao.CPF;
	private String programa = "IRPF2024";
	private int codigoTipo = 2024;
	private String nome = "CONTRIBUINTE DE TESTE";
	private int posicaoAlterada = -1;
	private String textoAlterado;
	private boolean crcCorpoQuebrado;

	DeclaracaoTeste ni(String ni, TipoIdentificacao tipo) {
		this.ni = ni;
		this.tipo = tipo;
		return this;
	}

	/** Nome do programa (8 posições), lido como o sistema do arquivo. */
	DeclaracaoTeste programa(String programa) {
		this.programa = programa;
		return this;
	}

	/** Código do tipo de arquivo (5 dígitos). */
	DeclaracaoTeste codigoTipo(int codigoTipo) {
		this.codigoTipo = codigoTipo;
		return this;
	}

	DeclaracaoTeste nome(String nome) {
		this.nome = nome;
		return this;
	}

	/** Escreve o texto no cabeçalho a partir da posição (0 = '#'), antes de calcular os CRCs. */
	DeclaracaoTeste alterarCabecalho(int posicao, String texto) {
		this.posicaoAlterada = posicao;
		this.textoAlterado = texto;
		return this;
	}

	/** Grava a primeira linha do corpo com um CRC que não confere. */
	DeclaracaoTeste quebrarCrcCorpo() {
		this.crcCorpoQuebrado = true;
		return this;
	}

	/** O número de controle do cabeçalho: o CRC acumulado do corpo, que o VerificadorStream confere. */
	long getNumeroControle() {
		CRC32 crc = new CRC32();
		for (String linha : corpo()) {
			// Body lines include their CRC text but no line ends.
			crc.update(bytes(linha));
		}
		return crc.getValue();
	}

	/** Grava o arquivo na pasta com o nome do NI: NI + ".DEC". */
	File gravar(File pasta) throws IOException {
		return gravar(pasta, ni + ".DEC");
	}

	File gravar(File pasta, String nomeArquivo) throws IOException {
		// Same value goes in the header and in the "R9" trailer.
		long controle = getNumeroControle();
		StringBuilder cabecalho = new StringBuilder()
				.append("#01")
				.append(texto(programa, 8))
				.append("2024")                    // exercício do PGD
				.append("2023")                    // exercício do arquivo
				.append(digitos(codigoTipo, 5))    // código do tipo de arquivo
				.append("0")                       // retificadora
				.append(texto(ni, 14))
				.append(tipo.getCodigo())
				.append("001")                     // versão do PGD
				.append(texto(nome, 60))
				.append("DF")
				.append(digitos(controle, 10))     // número sequencial (controle)
				.append("1")                       // certificável: o arquivo pode ser assinado
				.append("00")                      // período de competência
				.append("0000")                    // ano de competência
				.append("   ");                    // em branco: não é de desenvolvimento
		if (posicaoAlterada >= 0) {
			// Overwrites in place, keeping the header length, and before the CRCs so they match
			// the altered header.
			cabecalho.replace(posicaoAlterada, posicaoAlterada + textoAlterado.length(), textoAlterado);
		}

		String nomeMaiusculo = nomeArquivo.toUpperCase();
		int ponto = nomeMaiusculo.lastIndexOf('.');
		// First eight characters of the upper-cased name plus its extension: "12345678909.DEC"
		// gives "12345678.DEC". Names shorter than eight characters or without a dot throw.
		String prefixoCrc = nomeMaiusculo.substring(0, 8) + nomeMaiusculo.substring(ponto);

		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		saida.write(bytes(linha(prefixoCrc, cabecalho.toString()) + FIM_LINHA));
		for (String linha : corpo()) {
			saida.write(bytes(linha + FIM_LINHA));
		}
		saida.write(bytes(linha("", "R9" + digitos(controle, 10)) + FIM_LINHA));

		File arquivo = new File(pasta, nomeArquivo);
		Files.write(arquivo.toPath(), saida.toByteArray());
		return arquivo;
	}

	/** As linhas do corpo (a última é a "T9"), cada uma já com o seu CRC em texto. */
	private String[] corpo() {
		String primeira = "16" + texto(ni, 14) + texto(nome, 60);
		return new String[] {
				crcCorpoQuebrado ? primeira + digitos((crc("", primeira) + 1) % 10000000000L, 10) : linha("", primeira),
				linha("", "T9" + texto(ni, 14)) };
	}

	/** Conteúdo seguido do CRC (10 dígitos) de prefixo + conteúdo. */
	private static String linha(String prefixoCrc, String conteudo) {
		return conteudo + digitos(crc(prefixoCrc, conteudo), 10);
	}

	private static long crc(String prefixo, String conteudo) {
		CRC32 crc = new CRC32();
		crc.update(bytes(prefixo + conteudo));
		return crc.getValue();
	}

	private static String texto(String valor, int tamanho) {
		// Pads and truncates to exactly tamanho: "%-8.8s" on "IRPF2024X" gives "IRPF2024".
		return String.format("%-" + tamanho + "." + tamanho + "s", valor);
	}

	private static String digitos(long valor, int tamanho) {
		// Does not truncate: a value wider than tamanho widens the field.
		return String.format("%0" + tamanho + "d", valor);
	}

	private static byte[] bytes(String texto) {
		// One byte per character, so header positions are byte positions.
		return texto.getBytes(StandardCharsets.ISO_8859_1);
	}
}
