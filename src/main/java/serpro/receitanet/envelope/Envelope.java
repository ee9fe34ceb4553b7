/*
 * Reads the descriptive block that GeradorEnvelope appends to a transmission file, from either a
 * file or a byte array. Both importar paths check for the marker in the final 18 bytes and parse
 * the 10-digit block size. They bound that size by the bytes before the trailer, then hand the
 * block to ler. ler splits the block into key=value lines and passes each to definir, which fills
 * the typed fields; keys starting with ext_ go to dadosExtras. Fields are never reset, so a second
 * import keeps any value whose key the new envelope lacks, and the getters return whatever the
 * last import left.
 */
package serpro.receitanet.envelope;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import serpro.receitanet.util.Conversoes;

/**
 * Envelope: bloco de dados descritivos anexado ao final de um arquivo de transmissão.
 * Formato: linhas "chave=valor\n" em ISO-8859-1 (byte[] em hexadecimal), seguidas do trailer
 * com o tamanho do bloco em 10 dígitos ASCII e o marcador "RNETENV1", que encerra o arquivo.
 */
public class Envelope
{
	/**
	 * One byte per character, so the block's byte count written in the trailer equals its
	 * character count.
	 */
	static final Charset CHARSET = StandardCharsets.ISO_8859_1;
	static final String MARCADOR = "RNETENV1";
	static final int TAMANHO_DIGITOS = 10;
	/**
	 * 10 + 8 = 18 bytes: the size digits come first and the marker ends the file.
	 */
	static final int TAMANHO_TRAILER = TAMANHO_DIGITOS + MARCADOR.length();

	/**
	 * Key names shared with GeradorEnvelope, which writes them exactly as definir matches them
	 * below.
	 */
	static final String DESENVOLVIMENTO = "desenvolvimento";
	static final String CERTIFICAVEL = "certificavel";
	static final String RETIFICADOR = "retificador";
	static final String SISTEMA = "sistema";
	static final String EXERCICIO_PA = "exercicioPA";
	static final String EXERCICIO_ARQUIVO = "exercicioArquivo";
	static final String CODIGO_TIPO_ARQUIVO = "codigoTipoArquivo";
	static final String VERSAO_PA = "versaoPA";
	static final String ANO_COMPETENCIA = "anoCompetencia";
	static final String PERIODO_COMPETENCIA = "periodoCompetencia";
	static final String UF = "UF";
	static final String HASH_ARQUIVO = "hashArquivo";
	static final String NOME = "nome";
	static final String ROTULO_NOME = "rotuloNome";
	static final String NI = "NI";
	static final String TIPO_NI = "tipoNI";
	static final String DADOS_VALIDADOR = "dadosValidador";
	static final String CRITICA_PENDENCIA_UPLOAD = "criticaPendenciaUpload";
	static final String TAMANHO_ASSINADO = "tamanhoAssinado";
	/**
	 * A prefix, not a full key: GeradorEnvelope writes assinatura.1, assinatura.2 and so on, and
	 * definir ignores them.
	 */
	static final String ASSINATURA = "assinatura.";
	static final String COMENTARIO_ASSINATURA = "comentarioAssinatura";
	static final String CONTROLE_RFB = "controleRFB";
	/**
	 * Stripped on read, so "ext_x=1" is stored in dadosExtras as x → 1.
	 */
	static final String PREFIXO_EXTRA = "ext_";

	private boolean desenvolvimento;
	private boolean certificavel;
	private int retificador;
	private String sistema;
	private String exercicioPA;
	private String exercicioArquivo;
	private int codigoTipoArquivo;
	private int versaoPA;
	private int anoCompetencia;
	private int periodoCompetencia;
	private String uf;
	private byte[] hashArquivo;
	private String nome;
	private String rotuloNome;
	private String ni;
	private String tipoNI;
	private byte[] dadosValidador;
	private String criticaPendenciaUpload;
	private long tamanhoAssinado;
	private long controleRFB;
	/**
	 * Keeps extras in the order their lines appeared in the block.
	 */
	private final Map<String, String> dadosExtras = new LinkedHashMap<String, String>();
	/**
	 * Offset where the block starts, which equals the length of the content before the envelope.
	 */
	private long posicaoEnvelope;

	/**
	 * Lê o envelope do final do arquivo.
	 * 
	 * @return false se o arquivo não termina em um envelope.
	 */
	public boolean importar(File arquivo) throws IOException, ExcecaoEnvelope
	{
		try (RandomAccessFile raf = new RandomAccessFile(arquivo, "r"))
		{
			long tamanhoArquivo = raf.length();
			// Anything shorter than the 18-byte trailer cannot end in an envelope.
			if (tamanhoArquivo < TAMANHO_TRAILER)
				return false;

			byte[] trailer = new byte[TAMANHO_TRAILER];
			raf.seek(tamanhoArquivo - TAMANHO_TRAILER);
			raf.readFully(trailer);
			if (!temMarcador(trailer, 0))
				return false;

			// The maximum is the byte count before the trailer, so the block cannot start before
			// offset 0. Example: a 118-byte file has its trailer at 100; digits "0000000040" place
			// the block at 60–99.
			long tamanhoBloco = lerTamanho(trailer, 0, tamanhoArquivo - TAMANHO_TRAILER);
			long posicao = tamanhoArquivo - TAMANHO_TRAILER - tamanhoBloco;
			// The bound checked by lerTamanho keeps this inside the file; the cast assumes the
			// block fits an int.
			byte[] bloco = new byte[(int) tamanhoBloco];
			raf.seek(posicao);
			raf.readFully(bloco);
			ler(bloco, 0, bloco.length);
			// Set only after ler succeeds, but fields that definir already filled stay set if ler
			// throws.
			posicaoEnvelope = posicao;
			return true;
		}
	}

	/**
	 * Lê o envelope do final dos bytes, como gerados por {@link GeradorEnvelope#gerarEnvelope()}.
	 * 
	 * @return false se os bytes não terminam em um envelope.
	 */
	public boolean importar(byte[] dados) throws ExcecaoEnvelope
	{
		int inicioTrailer = dados.length - TAMANHO_TRAILER;
		// A negative start means fewer than 18 bytes; the check must come before temMarcador,
		// which would index below 0.
		if (inicioTrailer < 0 || !temMarcador(dados, inicioTrailer))
			return false;

		int tamanhoBloco = (int) lerTamanho(dados, inicioTrailer, inicioTrailer);
		ler(dados, inicioTrailer - tamanhoBloco, tamanhoBloco);
		// Here the offset is relative to the start of the given array.
		posicaoEnvelope = inicioTrailer - tamanhoBloco;
		return true;
	}

	private static boolean temMarcador(byte[] b, int inicioTrailer)
	{
		// The marker occupies the last 8 bytes of the trailer, after the 10 size digits.
		return MARCADOR.equals(Conversoes.stringFromBytes(b, inicioTrailer + TAMANHO_DIGITOS, MARCADOR.length()));
	}

	private static long lerTamanho(byte[] b, int inicioTrailer, long maximo) throws ExcecaoEnvelope
	{
		// Every one of the 10 bytes must be an ASCII digit; leading zeros are allowed, and
		// "0000000040" gives 40.
		long tamanho = 0;
		for (int i = inicioTrailer; i < inicioTrailer + TAMANHO_DIGITOS; i++)
		{
			if (b[i] < '0' || b[i] > '9')
				throw new ExcecaoEnvelope("Tamanho do envelope inválido");
			tamanho = tamanho * 10 + (b[i] - '0');
		}
		if (tamanho > maximo)
			throw new ExcecaoEnvelope("Tamanho do envelope inválido");
		return tamanho;
	}

	private void ler(byte[] b, int inicio, int tamanho) throws ExcecaoEnvelope
	{
		// split drops trailing empty strings, and the first = splits each line, so a value may
		// contain =: "nome=a=b" sets nome to "a=b".
		String[] linhas = Conversoes.stringFromBytes(b, inicio, tamanho).split("\n");
		for (int i = 0; i < linhas.length; i++)
		{
			if (linhas[i].length() == 0)
				continue;
			int igual = linhas[i].indexOf('=');
			if (igual < 0)
				throw new ExcecaoEnvelope("Linha do envelope inválida: " + linhas[i]);
			String chave = linhas[i].substring(0, igual);
			String valor = linhas[i].substring(igual + 1);
			try
			{
				definir(chave, valor);
			}
			catch (IllegalArgumentException e)
			{
				// Number and hex parse errors are both IllegalArgumentException, so a malformed
				// value becomes ExcecaoEnvelope naming the key.
				throw new ExcecaoEnvelope("Valor do envelope inválido: " + chave, e);
			}
		}
	}

	private void definir(String chave, String valor)
	{
		// Checked before the switch so extras can reuse any name, such as ext_nome, without
		// touching the nome field.
		if (chave.startsWith(PREFIXO_EXTRA))
		{
			dadosExtras.put(chave.substring(PREFIXO_EXTRA.length()), valor);
			return;
		}

		switch (chave)
		{
			case DESENVOLVIMENTO:
				// parseBoolean never throws: any text other than "true", in any case, gives false.
				desenvolvimento = Boolean.parseBoolean(valor);
				break;
			case CERTIFICAVEL:
				certificavel = Boolean.parseBoolean(valor);
				break;
			case RETIFICADOR:
				retificador = Integer.parseInt(valor);
				break;
			case SISTEMA:
				sistema = valor;
				break;
			case EXERCICIO_PA:
				exercicioPA = valor;
				break;
			case EXERCICIO_ARQUIVO:
				exercicioArquivo = valor;
				break;
			case CODIGO_TIPO_ARQUIVO:
				codigoTipoArquivo = Integer.parseInt(valor);
				break;
			case VERSAO_PA:
				versaoPA = Integer.parseInt(valor);
				break;
			case ANO_COMPETENCIA:
				anoCompetencia = Integer.parseInt(valor);
				break;
			case PERIODO_COMPETENCIA:
				periodoCompetencia = Integer.parseInt(valor);
				break;
			case UF:
				uf = valor;
				break;
			case HASH_ARQUIVO:
				// Reverses the hex that Conversoes.hexStringFromBytes writes; an odd length or a
				// non-hex digit throws IllegalArgumentException.
				hashArquivo = HexFormat.of().parseHex(valor);
				break;
			case NOME:
				nome = valor;
				break;
			case ROTULO_NOME:
				rotuloNome = valor;
				break;
			case NI:
				ni = valor;
				break;
			case TIPO_NI:
				tipoNI = valor;
				break;
			case DADOS_VALIDADOR:
				dadosValidador = HexFormat.of().parseHex(valor);
				break;
			case CRITICA_PENDENCIA_UPLOAD:
				criticaPendenciaUpload = valor;
				break;
			case TAMANHO_ASSINADO:
				tamanhoAssinado = Long.parseLong(valor);
				break;
			case CONTROLE_RFB:
				controleRFB = Long.parseLong(valor);
				break;
			// Unknown keys are skipped silently instead of failing the import.
			default:
				// assinaturas e comentário: levados no envelope, não lidos aqui
				break;
		}
	}

	public boolean eVersaoDesenvolvimento()
	{
		// Fields whose key was never read keep their Java defaults: false, 0 or null.
		return desenvolvimento;
	}

	public boolean eCertificavel()
	{
		return certificavel;
	}

	public int getRetificador()
	{
		return retificador;
	}

	public String getSistema()
	{
		return sistema;
	}

	public String getExercicioPA()
	{
		return exercicioPA;
	}

	public String getExercicioArquivo()
	{
		return exercicioArquivo;
	}

	public int getCodigoTipoArquivo()
	{
		return codigoTipoArquivo;
	}

	public int getVersaoPA()
	{
		return versaoPA;
	}

	public int getAnoCompetencia()
	{
		return anoCompetencia;
	}

	public int getPeriodoCompetencia()
	{
		return periodoCompetencia;
	}

	public String getUF()
	{
		return uf;
	}

	public byte[] getHashArquivo()
	{
		// Returns the field's own array, not a copy.
		return hashArquivo;
	}

	public String getNome()
	{
		return nome;
	}

	/**
	 * Rótulo do nome do contribuinte, ou null se o envelope não o traz.
	 */
	public String getRotuloNome()
	{
		return rotuloNome;
	}

	public String getNI()
	{
		return ni;
	}

	/**
	 * Sigla do tipo de identificação (CPF, CNPJ ou NIRF).
	 */
	public String getTipoNI()
	{
		return tipoNI;
	}

	public byte[] getDadosValidador()
	{
		return dadosValidador;
	}

	public String getCriticaPendenciaUpload()
	{
		return criticaPendenciaUpload;
	}

	public long getTamanhoAssinado()
	{
		return tamanhoAssinado;
	}

	public long getControleRFB()
	{
		return controleRFB;
	}

	public Map<String, String> getDadosExtras()
	{
		// Returns the live map, so changes by the caller affect this envelope.
		return dadosExtras;
	}

	/**
	 * Posição do início do envelope, isto é, o tamanho do conteúdo que o precede.
	 */
	public long getPosicaoEnvelope()
	{
		// Zero until an import succeeds.
		return posicaoEnvelope;
	}
}
