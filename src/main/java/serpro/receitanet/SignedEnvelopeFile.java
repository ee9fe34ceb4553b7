/*
 * Represents a transmission file whose descriptive data sits in an envelope at the end of the
 * file. There are two ways to build one. The first reads the envelope from a file already on disk,
 * with persistido true. The second builds the envelope in memory from a verified data map, with
 * persistido false, and in that case the file holds only data. Most getters delegate to the
 * envelope. When the file is not persisted, or has been signed in this instance, openInputStream
 * and getTotalSize join the data bytes with envelope bytes that gerarEnvelopeBytes generates and
 * caches. sign and executarProcessamento both work on the data prefix that precedes the envelope.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoLerAssinatura;

import serpro.receitanet.envelope.Envelope;
import serpro.receitanet.envelope.ExcecaoEnvelope;
import serpro.receitanet.envelope.GeradorEnvelope;
import serpro.receitanet.util.Misc;
import serpro.receitanet.util.PrefixInputStream;

/**
 * Arquivo de transmissão cujos dados descritivos estão em um envelope
 * anexado ao final do arquivo.
 */
public class SignedEnvelopeFile extends ArquivoTransmissao
{
	/**
	 * Construtor a partir de um arquivo já gravado em disco contendo o envelope.
	 */

	public SignedEnvelopeFile(File arquivo, Window janela)
	{
		// With persistido true, the envelope is read from this same file, so getSize later uses
		// the envelope position rather than the file length.
		persistido = true;
		this.janela = janela;
		this.arquivo = arquivo;

		Envelope e = new Envelope();
		try
		{
			// A false result means the file carries no valid envelope and is reported as
			// corrupted; IO and envelope exceptions are both reported as a read error.
			if (!e.importar(arquivo))
				throw new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido");	
		}
		catch (IOException ex)
		{
			throw new ControleException("msg.erro.leitura_arquivo");
		}
		catch (ExcecaoEnvelope ex)
		{
			throw new ControleException("msg.erro.leitura_arquivo");
		}
		this.envelope = e;
	}

	/**
	 * Construtor a partir do mapa de dados do arquivo verificado.
	 */

	public SignedEnvelopeFile(Map map)
	{
		persistido = false;
		// The map is checked against MAPA_VALIDACAO_TIPOS before the casts below read its values.
		verificarParametros(map, Receitanet.MAPA_VALIDACAO_TIPOS);

		//Copia apenas os valores necessários do mapa.
		arquivo = (File) map.get("arquivo");
		janela = (Window) map.get("janela");

		//Cria o envelope.
		GeradorEnvelope g = new GeradorEnvelope();
		g.setCompetencia((Integer) map.get("anoCompetencia"), (Integer) map.get("periodoCompetencia"));
		g.setPendenciaUpload((String) map.get("criticaPendenciaUpload"));
		g.setAreaReservada((byte[]) map.get("dadosValidador"));
		g.setExercicioPGD((String) map.get("exercicioPA"));
		g.setExercicioArquivo((String) map.get("exercicioArquivo"));
		g.setHashArquivo((byte[]) map.get("hashArquivo"));
		g.setCodigoTipoArquivo((Integer) map.get("idArquivo"));
		g.setSistema((String) map.get("identificadorSistema"));
		g.setNI((String) map.get("NI"), (String) map.get("tipoNI"));
		g.setNome((String) map.get("nome"));
		// The control number arrives as text. Text that is not numeric (for example "12a") and a
		// number rejected by Misc.eValidoControleRFB raise the same envelope failure.
		String identificacao = (String)map.get("controleRFB");
		long controleRFB;
		try
		{
			controleRFB = Long.parseLong(identificacao);
		}
		catch (NumberFormatException e)
		{
			throw new FalhaException("msg.erro.envelope");
		}
		if (!Misc.eValidoControleRFB(controleRFB))
			throw new FalhaException("msg.erro.envelope");

		g.setControleRFB(controleRFB);
		g.setRetificadora((Integer) map.get("retificador"));

		//Inicializa assinaturas.
		int m;
		// Signatures are loaded only for a positive count; with zero, assinaturas stays null and
		// getSignatureCount reports 0.
		m = ((Integer) map.get("quantidadeAssinaturas")).intValue();
		if (m > 0)
		{
			// This must run before the loop, because carregarAssinaturas is what fills the
			// assinaturas array.
			carregarAssinaturas(m, map);
			for (int i = 0; i < assinaturas.length; i++)
				g.addAssinatura(assinaturas[i].getAssinatura());
		}

		g.setTamanhoAssinado((Long) map.get("tamanhoArquivoSemAssinatura"));
		g.setUF((String) map.get("UF"));
		g.setVersaoPGD((Integer) map.get("versaoPA"));
		g.setDesenvolvimento((Boolean) map.get("versaoDesenvolvimento"));

		// Entries not listed in the validation map become envelope extras only when both key and
		// value are Strings and the key starts with "ext_" in any letter case. For example,
		// "EXT_Origem" becomes the extra "Origem"; other entries are ignored.
		for (Iterator i = map.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			if (!Receitanet.MAPA_VALIDACAO_TIPOS.containsKey(e.getKey()))
			{
				if (e.getKey() instanceof String && e.getValue() instanceof String && ((String) e.getKey()).toLowerCase().startsWith("ext_"))
					g.addExtra(removerPrefixoExt((String)e.getKey()), (String) e.getValue());
			}
		}

		//Cria o envelope.
		envelope = new Envelope();
		try
		{
			// The generated bytes are parsed back into an Envelope, so the getters read the same
			// structure as in the disk-based constructor.
			if (!envelope.importar(g.gerarEnvelope()))
				throw new FalhaException("msg.erro.envelope");
		}
		catch (ExcecaoEnvelope e)
		{
			throw new ControleException("msg.erro.envelope", e);
		}

		// This check comes after the envelope is built. When signatures are present, though,
		// carregarAssinaturas has already opened the file, and a missing file surfaces there under
		// the same message key.
		if (!arquivo.exists() || !arquivo.isFile())
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente");
	}

	/**
	 * Obtém o rótulo do nome definido no envelope ou, na sua falta, o padrão.
	 */

	@Override
	public final String getTituloNi()
	{
		// A label stored in the envelope takes precedence; otherwise the inherited default is
		// used.
		if (envelope.getRotuloNome() != null)
			return envelope.getRotuloNome();
	
		return super.getTituloNi();
	}

	/**
	 * The prefix test ignores case and exactly four characters are cut, so "Ext_uf" gives "uf"; a
	 * name without the prefix raises IllegalArgumentException.
	 */
	static String removerPrefixoExt(String s)
	{
		if (!s.toLowerCase().startsWith("ext_"))
			throw new IllegalArgumentException("Nome de dado adicional deve possuir o prefixo ext_");
		
		return s.substring("ext_".length());
	}

	private void carregarAssinaturas(int quantidadeAssinaturas, Map map)
	{
		long[] listaInicio = (long[]) map.get("listaPosicoesInicioAssinaturas");
		long[] listaFim = (long[]) map.get("listaPosicoesFimAssinaturas");
		// Both position arrays need exactly one entry per signature; pair i gives the start and
		// end offsets of signature i in the file.
		if (listaInicio.length != quantidadeAssinaturas || listaFim.length != quantidadeAssinaturas)
			throw new FalhaException("erro.acionamento").comDetalhe("Quantidade de assinaturas é incompatível com a lista de assinaturas.").marcarSevero();

		// A single read-only handle serves every signature read, and try-with-resources closes it
		// even when a read fails.
		try (RandomAccessFile raf = new RandomAccessFile(arquivo, "r"))
		{
			assinaturas = new AssinaturaDigital[quantidadeAssinaturas];
			for (int i = 0; i < quantidadeAssinaturas; i++)
			{
				assinaturas[i] = new AssinaturaDigital(raf, listaInicio[i], listaFim[i]);				
			}
		}
		catch (FileNotFoundException fnfe)
		{
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente", fnfe).marcarInformativo();
		}
		catch (IOException ioe)
		{
			throw new FileReadErrorException(ioe);
		}
		catch (ErroAoLerAssinatura ex)
		{
			throw new MensagemException("msg.erro.assinatura_invalida", ex).marcarInformativo();
		}
	}

	/**
	 * Assina o arquivo correspondente, está assinatura é anexada ao
	 * arquivo correspondente.
	 */

	@Override
	public final void sign(AssinadorReceitaNet assinador)
	{
		// Signing requires a certifiable envelope, no existing signature, and an envelope present
		// in the file on disk.
		if (!envelope.eCertificavel() || getSignatureCount() > 0 || !persistido)
			throw new DigitalSignatureException("msg.erro.assinatura_impedida");

		assert persistido : "Só é possível assinar caso o envelope esteja presente no arquivo físico.";

		// The SHA-1 signature covers only the data before the envelope (getSize bytes); a null
		// result is treated as the user cancelling.
		byte[] assinatura = assinador.assinarStream(getFluxoSemAssinatura(), Hash.SHA1);
		if (assinatura == null)
			throw new CancelamentoException("cancelamento.assinatura");

		if (assinaturas == null)
			assinaturas = new AssinaturaDigital[1];

		// The signature is kept only in memory; nothing is written to the file here.
		assinaturas[0] = new AssinaturaDigital(assinatura);
		// The signed length becomes the current data length (the envelope position). With assinado
		// set, getTamanhoAssinado returns this value, and the stream and total size switch to a
		// regenerated envelope.
		tamanhoAssinadoCache = new Long(getSize());
		assinado = true;
	}

	private Window janela;

	private File arquivo;

	//Cache do tamanho não assinado do arquivo, com 0 indica que ainda não foi calculado.
	//Somente é recalculado caso o arquivo seja modificado pela assinatura do mesmo.
	private Long tamanhoAssinadoCache = new Long(0);

	//Assinaturas atreladas ao arquivo.
	private AssinaturaDigital[] assinaturas = null;

	//Cópia em memória deste envelope caso ainda não tenha sido gravado em disco.
	private byte[] bytesEnvelope;

	//Indica se o arquivo está gravado em disco possuindo descrição
	//compatível com o atributo envelope.
	private boolean persistido;
	/**
	 * True only after sign succeeds on this instance.
	 */
	private boolean assinado;
	/**
	 * Set by both constructors and used by nearly every getter.
	 */
	private Envelope envelope;

	/**
	 * Obtém a competência a qual este arquivo se refere.
	 * 
	 * @return Ano correspondente a competência de acordo com a especificação
	 *         de arquivos.
	 */

	@Override
	public final Integer getAnoCompetencia()
	{
		return new Integer(envelope.getAnoCompetencia());
	}

	@Override
	public final File getArquivo()
	{
		return arquivo;
	}

	@Override
	public final AssinaturaDigital[] getSignatures()
	{
		return assinaturas;
	}

	/**
	 * Obtém o fluxo do arquivo correspondente, se este contém plugins de
	 * assinatura, esses devem ser incluídos nesse fluxo.
	 */

	@Override
	public final InputStream openInputStream()
	{
		try
		{
			// The stream is spliced when the envelope on disk is missing or outdated. A signed
			// persisted file contributes its first getTamanhoAssinado bytes, dropping its old
			// envelope; an unpersisted file contributes all of its bytes. In both cases the
			// generated envelope follows.
			if (assinado || !persistido)
			{
				Vector v = new Vector(2);

				if (persistido)
					v.add(new PrefixInputStream(new BufferedInputStream(new FileInputStream(arquivo)), getTamanhoAssinado().longValue()));
				else
					v.add(new BufferedInputStream(new FileInputStream(arquivo)));

				v.add(new ByteArrayInputStream(gerarEnvelopeBytes()));

				return new SequenceInputStream(v.elements());
			}
			else
			{
				// A persisted, unsigned file already ends in a matching envelope, so it is
				// returned whole.
				return new BufferedInputStream(new FileInputStream(arquivo));
			}
		}
		catch (FileNotFoundException fnfe)
		{
			throw new LeituraArquivoException("erro.arquivo_apagado", fnfe);
		}
	}

	@Override
	public final long getControlNumber()
	{
		return envelope.getControleRFB();
	}

	@Override
	public final String getCriticaPendente()
	{
		return envelope.getCriticaPendenciaUpload();
	}

	@Override
	public final byte[] getDadosValidacao()
	{
		return envelope.getDadosValidador();
	}

	@Override
	public final byte[] getChaveDadosValidacao()
	{
		return null;
	}

	@Override
	public final String getExercicioPGD()
	{
		return envelope.getExercicioPA();
	}

	@Override
	public final byte[] getHash()
	{
		return envelope.getHashArquivo();
	}

	@Override
	public final byte[] getHashSped()
	{
		return null;
	}

	@Override
	public final Integer getCodigoTipoArquivo()
	{
		return new Integer(envelope.getCodigoTipoArquivo());
	}

	@Override
	public final String getSistema()
	{
		return envelope.getSistema();
	}

	@Override
	public final String getSistemaDNF()
	{
		return null;
	}

	@Override
	public final Window getWindow()
	{
		return janela;
	}

	@Override
	public final String getNI()
	{
		return envelope.getNI();
	}

	@Override
	public final String getNome()
	{
		return envelope.getNome();
	}

	@Override
	public final int getSignatureCount()
	{
		// A null array counts as no signatures.
		return assinaturas == null ? 0 : assinaturas.length;
	}

	@Override
	public final Integer getPeriodoCompetencia()
	{
		return new Integer(envelope.getPeriodoCompetencia());
	}

	@Override
	public final int getRetificadora()
	{
		return envelope.getRetificador();
	}

	@Override
	public final long getSize()
	{
		// A persisted file's data ends where its envelope starts; an unpersisted file contains
		// only data, so its full length is used.
		if (persistido)
			return envelope.getPosicaoEnvelope();
		else
			return arquivo.length();
	}

	@Override
	public final Long getTamanhoAssinado()
	{
		// After sign, the cached length is used, because the envelope read from disk does not
		// record the new signature.
		return assinado ? tamanhoAssinadoCache : new Long(envelope.getTamanhoAssinado());
	}
		

	@Override
	public final long getTotalSize()
	{
		// This mirrors openInputStream, so the reported size matches the spliced stream's length:
		// data bytes plus generated envelope bytes.
		if (assinado || !persistido)
			return getSize() + gerarEnvelopeBytes().length;
		else
			return arquivo.length();
	}

	@Override
	public final TipoIdentificacao getTipoIdentificacao()
	{
		// The envelope stores the identification type as a letter code, which ofSigla converts to
		// the enum.
		return TipoIdentificacao.ofSigla(envelope.getTipoNI());
	}

	@Override
	public final String getUF()
	{
		return envelope.getUF();
	}

	@Override
	public final Integer getVersaoPGDAtual()
	{
		return new Integer(envelope.getVersaoPA());
	}

	@Override
	public final boolean isDesenvolvimento()
	{
		return envelope.eVersaoDesenvolvimento();
	}

	@Override
	public final boolean hasSignature()
	{
		return getSignatureCount() > 0;
	}

	/**
	 * Verifica o hash e as assinaturas do arquivo.
	 */

	@Override
	public final void executarProcessamento()
	{
		// verifica se o MD5 bate com o informado no arquivo
		byte[] calculado;
		try {
			ProgressMonitor progressMonitor = NullProgressMonitor.getInstance();
			// The MD5 covers only the data before the envelope; the null monitor shows no window,
			// but its cancel flag is still checked.
			calculado = Misc.calcularHash("MD5", getFluxoSemAssinatura(), progressMonitor);
			if (progressMonitor.foiCancelado()) {
				throw new CancelamentoException("cancelamento.processamento");
			}
		} catch (IOException ioe) {
			throw new FileReadErrorException(ioe);
		} catch (NoSuchAlgorithmException e) {
			throw new LeituraArquivoException("erro.imp.falta_algoritmo.md5");
		}

		// ***************************************************************
		// compara o valor do campo MD5 com o MD5 calculado
		// ***************************************************************
		if (!Arrays.equals(calculado, getHash()))
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido").marcarInformativo();

		// Signatures are verified only after the MD5 matches the hash recorded in the envelope; a
		// file without signatures passes at this point.
		int m = getSignatureCount();

		if (m == 0)
			return;

		for (int i = 0; i < m; i++)
		{
			ProgressMonitor progressMonitor = null;
			try
			{
				progressMonitor = ProgressMonitor.create(janela);
				// When all signatures share one algorithm, the title is generic. Otherwise an
				// ordinal is used: i=0 gives "primeira", i=1 "segunda", and i=2 "3a.".
				progressMonitor.setTitle("Verificando " + ((AssinaturaDigital.todosMesmoAlgoritmo(assinaturas)) ? "as assinaturas digitais." : (((i == 0) ? "primeira" : ((i == 1) ? "segunda" : (i + 1) + "a.")) + " assinatura")));

				progressMonitor.setMessage("Verificando...");
				// Each signature is checked against the first getTamanhoAssinado bytes of the file
				// on disk.
				if (!assinaturas[i].verificar(arquivo, getTamanhoAssinado().longValue(), progressMonitor))
				{
					throw new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido");
				}
			}
			catch (FileNotFoundException fnfe)
			{
				throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente");
			}
			catch (IOException ioe)
			{
				throw new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido");
			}
			finally
			{
				// A fresh monitor is created for each signature and closed whether verification
				// passes or throws.
				progressMonitor.close();
			}
		}
	}

	@Override
	public final void prepare()
	{
		// Both results are discarded; only the calls themselves happen here.
		getHashMd5();	
		getControlNumber();
	}

	@Override
	public final boolean isCertificavel()
	{
		return envelope.eCertificavel();
	}

	@Override
	public final String getExercicioArquivo()
	{
		return envelope.getExercicioArquivo();
	}

	@Override
	public final Map getAttributes()
	{
		return envelope.getDadosExtras();
	}

	private InputStream getFluxoSemAssinatura()
	{
		try
		{
			// The PrefixInputStream is given getSize() as its length, the same prefix that signing
			// and the MD5 check use.
			return new PrefixInputStream(new BufferedInputStream(new FileInputStream(arquivo)), getSize());
		}
		catch (FileNotFoundException fnfe)
		{
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente");
		}
	}

	private byte[] gerarEnvelopeBytes()
	{
		// The bytes are built once from the envelope's fields and then reused, so openInputStream
		// and getTotalSize see identical content.
		if (bytesEnvelope == null)
		{
			GeradorEnvelope g = new GeradorEnvelope();
			g.setDesenvolvimento(envelope.eVersaoDesenvolvimento());
			g.setCertificavel(envelope.eCertificavel());
			g.setRetificadora(envelope.getRetificador());
			g.setSistema(envelope.getSistema());
			g.setExercicioPGD(envelope.getExercicioPA());
			g.setExercicioArquivo(envelope.getExercicioArquivo());
			g.setCodigoTipoArquivo(getCodigoTipoArquivo());
			g.setVersaoPGD(getVersaoPGDAtual());
			g.setCompetencia(getAnoCompetencia(), getPeriodoCompetencia());
			g.setUF(envelope.getUF());
			g.setHashArquivo(getHash());
			g.setControleRFB(envelope.getControleRFB());
			g.setNome(envelope.getNome());
			// The type passes through TipoIdentificacao to be written back as its numeric code
			// rather than the stored letter.
			g.setNI(envelope.getNI(), getTipoIdentificacao().getCodigo());
			g.setAreaReservada(envelope.getDadosValidador());
			if (envelope.getCriticaPendenciaUpload() != null)
				g.setPendenciaUpload(envelope.getCriticaPendenciaUpload());
			// The signed length and the signature blocks go into the envelope only when at least
			// one signature exists.
			if (hasSignature())
			{
				g.setTamanhoAssinado(getTamanhoAssinado());
				for (int i = 0; i < getSignatureCount(); i++)
					g.addAssinatura(assinaturas[i].getAssinatura());
			}

			for (Iterator i = envelope.getDadosExtras().entrySet().iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry) i.next();
				// Extras are copied as stored, already without their "ext_" prefix.
				g.addExtra((String)e.getKey(), (String)e.getValue());
			}

			g.setComentarioAssinatura("Assinado pelo Receitanet");

			try
			{
				bytesEnvelope = g.gerarEnvelope();
			}
			catch (ExcecaoEnvelope ex)
			{
				// A generation failure is reported as a file-read exception under the
				// envelope-generation message key.
				throw new LeituraArquivoException("msg.erro.envelope.geracao");
			}
		}
		return bytesEnvelope;
	}

	@Override
	public final String getVersaoPGDTexto()
	{
		return null;
	}
}
