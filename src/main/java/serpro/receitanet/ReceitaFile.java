/*
 * Represents a declaration file on disk for transmission, with optional digital signing. The
 * constructor reads the header (V2 first, then V1), applies the Java-block check and requires the
 * first eight characters of the file name to match those of the NI. executarProcessamento streams
 * the file through a VerificadorStream under a progress monitor, keeping at most 10485760 bytes in
 * memory and otherwise marking the file truncated so later reads go back to disk. sign stores one
 * signature over the MD5 hash; once signed, openInputStream and getTotalSize append an envelope
 * that is built lazily and cached, and getHashMd5 folds it into the digest. The intended order is
 * construct, process, optionally sign, then prepare; getHashMd5 caches its value, so signing after
 * it has run leaves the envelope out.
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
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import serpro.receitanet.envelope.ExcecaoEnvelope;
import serpro.receitanet.envelope.GeradorEnvelope;
import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Misc;

public class ReceitaFile extends ArquivoTransmissao
{
	/**
	 * Cria o arquivo de transmissão a partir de um arquivo em disco.
	 * 
	 * @param arquivo
	 *            o arquivo a transmitir
	 * @param janela
	 *            a janela usada pelos monitores de progresso
	 * @param progresso
	 *            o monitor de progresso da validação
	 */
	public ReceitaFile(File arquivo, java.awt.Window janela,
			ProgressMonitor progresso)
	{
		super();
		this.file = arquivo;
		this.window = janela;
		this.progressMonitor = progresso;

		try
		{
			this.header = openHeader(file);
			
			if(isBloqueioJava()) {
				throw new ControleException("controle.erro.bloqueio_java");
			} else {
				String nome = arquivo.getName();
				String ni = header.getNI();
				// For example, a name starting "12345678" passes for an NI beginning "12345678"; a
				// name shorter than eight characters always fails.
				if (!(nome.length() >= 8 && nome.substring(0, 8).equals(
						ni.substring(0, 8))))
				{
					throw new MensagemException("msg.erro.arquivo_invalido.nome_invalido");
				}
			}
		} catch (FileNotFoundException e)
		{
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente");
		} catch (IOException e)
		{
			throw new ControleException("msg.erro.leitura_arquivo");
		} catch (InvalidHeaderException e)
		{
			throw new MensagemException("msg.erro.arquivo_invalido.declaracao_nao_permitida", e);
		} catch (CorruptedFileException e)
		{
			throw new MensagemException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
		}
		if (!header.isFormatoValido())
		{
			throw new MensagemException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
		}
	}

	/**
	 * The V2 constructor signals an unrecognised layout with MensagemException, which triggers the
	 * V1 fallback; I/O errors and other exceptions propagate to the caller.
	 */
	private static ArquivoReceita openHeader(File file) throws IOException
	{
		try
		{
			return new ArquivoReceitaV2(file);
		} catch (MensagemException e )
		{
			// formato V2 não reconhecido: tenta o formato V1
			return new ArquivoReceitaV1(file);
		}
	}

	/**
	 * Counts every byte but buffers only the first 10485760; size always receives the full count.
	 * A file of exactly 10485760 bytes is fully buffered yet still flagged truncated, because i
	 * reaches the limit, so it too is re-read from disk later.
	 */
	private byte[] readContent(VerificadorStream stream) throws IOException
	{

		ByteList buffer = new ByteList();
		ProgressMonitor progresso = this.progressMonitor;
		progresso.setMaximo(this.file.length());
		progresso.setTitle("Valida\u00e7\u00e3o do arquivo");
		progresso.setMessage("Validando...");
		progresso.start();
		try
		{
			int b;
			long i = 0;
			while ((b = stream.read()) != -1)
			{
				// guarda em memória apenas até 10 MB
				if (i < 10485760L)
				{
					buffer.add((byte) b);
				}
				i++;
				// Progress updates and the cancel check happen once per 1024 bytes, for example at
				// 1024, 2048, and so on, rather than on every byte.
				if (i % 1024 == 0)
				{
					progresso.setProgresso(i);
					if (progresso.foiCancelado())
					{
						throw new CancelamentoException("cancelamento.processamento");
					}
				}
			}
			this.size = i;
			if (i >= 10485760L)
			{
				this.truncated = true;
				return null;
			}
			byte[] result = buffer.toArray();
			assert this.size == result.length;
			return result;
		} finally
		{
			// The monitor is closed even when cancellation or a read error ends the loop.
			progresso.close();
		}
	}

	public final void executarProcessamento()
	{
		BufferedInputStream bis = null;
		VerificadorStream ve = null;
		try
		{
			String nome = this.file.getName();
			int offset = this.header.getTamanhoCabecalho();
			bis = new BufferedInputStream(new FileInputStream(this.file));
			ve = new VerificadorStream(bis, nome, offset);
			this.data = readContent(ve);
			this.hash = ve.getMd5Resultado();
			// The verifier's MD5 result is cached as hash, while a copy of the digest is kept
			// unfinished so getHashMd5 can still add the envelope before finalising.
			this.digest = ve.copiaMd5();
		} catch (CancelamentoException cancelamento)
		{
			throw cancelamento;
		} catch (ReceitanetException e)
		{
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido", e);
		} catch (IOException e)
		{
			FileReadErrorException ex = new FileReadErrorException(e);
			throw ex.getExcecao();
		} finally
		{
			if (ve != null)
			{
				try
				{
					ve.close();
				} catch (IOException logOnly)
				{
					ReceitanetLogger.SINGLETON.registrar(Level.INFO, "Um arquivo n\u00e3o p\u00f4de ser fechado.",
							logOnly);
				}
			}
			if (bis != null)
			{
				try
				{
					bis.close();
				} catch (IOException logOnly)
				{
					ReceitanetLogger.SINGLETON.registrar(Level.INFO, "Um arquivo n\u00e3o p\u00f4de ser fechado.",
							logOnly);
				}
			}
		}
	}

	/**
	 * Assina o hash do arquivo, se o arquivo for certificável e ainda não
	 * tiver assinatura.
	 * 
	 * @param assinador
	 */
	public final void sign(AssinadorReceitaNet assinador)
	{
		// Allowed once and only for certifiable files; a second call throws because a signature
		// already exists. A null result from the signer is read as the user cancelling.
		if (isCertificavel() && this.getSignatureCount() <= 0)
		{
			byte[] hash = getHash();
			byte[] result = assinador.assinarDados(hash);
			if (result == null)
			{
				throw new CancelamentoException("cancelamento.assinatura");
			} else
			{
				this.signature = new AssinaturaDigital(result);
				return;
			}
		} else
		{
			throw new DigitalSignatureException("msg.erro.assinatura_impedida");
		}
	}

	/**
	 * When truncated, a new verifier over the file with the same header offset reproduces the
	 * bytes seen during processing; the caller owns the returned stream and must close it.
	 */
	private InputStream openStream()
	{
		if (this.truncated)
		{
			try
			{
				return new VerificadorStream(
						new BufferedInputStream(new FileInputStream(this.file)),
						this.file.getName(), this.header.getTamanhoCabecalho());
			} catch (FileNotFoundException e)
			{
				throw new LeituraArquivoException("msg.erro.leitura_arquivo");
			}
		} else
		{
			return new ByteArrayInputStream(this.data);
		}
	}

	/**
	 * Normally filled by executarProcessamento; if it is still null, the MD5 is recomputed from
	 * openStream under its own progress monitor and cached for later calls.
	 */
	public final byte[] getHash()
	{
		if (this.hash == null)
		{
			InputStream stream = null;
			ProgressMonitor progresso = null;
			try
			{
				String titulo = "Processamento";
				progresso = ProgressMonitor.createMonitor(window, titulo,
						this.size);
				String mensagem = "Processando arquivo";
				progresso.setMessage(mensagem);
				stream = this.openStream();
				this.hash = Misc.calcularHash("MD5", stream, progresso);
				// Cancellation is checked only after the hash computation returns, so a cancelled
				// run throws instead of caching a partial hash.
				if (progresso.foiCancelado())
				{
					throw new CancelamentoException("cancelamento.processamento");
				}
			} catch (IOException e)
			{
				throw new LeituraArquivoException("msg.erro.leitura_arquivo");
			} catch (NoSuchAlgorithmException e)
			{
				throw new LeituraArquivoException("erro.imp.falta_algoritmo.md5");
			} finally
			{
				if (progresso != null)
				{
					progresso.close();
				}
				if (stream != null)
				{
					try
					{
						stream.close();
					} catch (IOException logOnly)
					{
						ReceitanetLogger.SINGLETON
								.registrar(
										Level.INFO,
										"Um arquivo n\u00e3o p\u00f4de ser fechado.",
										logOnly);
					}
				}
			}
		}
		return hash;
	}

	/**
	 * @see ArquivoTransmissao#hasSignature()
	 */
	public final boolean hasSignature()
	{
		if (getSignatureCount() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Retorna um vetor vazio ou um vetor com a única assinatura.
	 * 
	 * @see ArquivoTransmissao#getSignatures()
	 */
	public final AssinaturaDigital[] getSignatures()
	{
		if (hasSignature() == false)
		{
			return new AssinaturaDigital[0];
		} else
		{
			return new AssinaturaDigital[] { this.signature };
		}
	}

	public final int getSignatureCount()
	{
		if (this.signature == null)
		{
			return 0;
		} else
		{
			return 1;
		}
	}

	public final long getSize()
	{
		return this.size;
	}

	/**
	 * @see ArquivoTransmissao#getTotalSize()
	 */
	public final long getTotalSize()
	{
		// When signed, this builds or reuses the cached envelope so the reported size matches what
		// openInputStream produces.
		if (this.hasSignature())
		{
			return this.size + buildEnvelope().length;
		} else
		{
			return this.size;
		}
	}

	/**
	 * @see serpro.receitanet.ArquivoTransmissao#getControlNumber()
	 */
	public final long getControlNumber()
	{
		return this.header.getSequencial();
	}

	/**
	 * @see serpro.receitanet.ArquivoTransmissao#getExercicioPGD()
	 */
	public final String getExercicioPGD()
	{
		return this.header.getExercicioPGD();
	}

	/**
	 * @see ArquivoTransmissao#isCertificavel()
	 */
	public final boolean isCertificavel()
	{
		return this.header.isCertificavel();
	}

	/**
	 * @see ArquivoTransmissao#getArquivo()
	 */
	public final File getArquivo()
	{
		return this.file;
	}

	/**
	 * Retorna o conteúdo do arquivo seguido do envelope de assinatura, se
	 * houver assinatura.
	 */
	public final java.io.InputStream openInputStream()
	{
		// With a signature, the content stream and the envelope bytes are chained so the receiver
		// reads the file first and then the envelope.
		InputStream fileIn = this.openStream();
		int count = this.getSignatureCount();
		if (count == 0)
		{
			return fileIn;
		}
		Vector v = new Vector(2);
		v.add(fileIn);
		v.add(new ByteArrayInputStream(this.buildEnvelope()));
		return new SequenceInputStream(v.elements());
	}

	/**
	 * The envelope is generated once and cached in envelope, so header data, hash and signature
	 * are captured at first use; it is meaningful only after sign has stored a signature.
	 */
	private byte[] buildEnvelope()
	{
		assert this.hasSignature();
		if (this.envelope == null)
		{
			GeradorEnvelope envelopeBuilder = new GeradorEnvelope();
			envelopeBuilder.setDesenvolvimento(this.isDesenvolvimento());
			envelopeBuilder.setCertificavel(isCertificavel());
			envelopeBuilder.setRetificadora(getRetificadora());
			envelopeBuilder.setSistema(getSistema());
			envelopeBuilder.setExercicioPGD(getExercicioPGD());
			envelopeBuilder.setExercicioArquivo(getExercicioArquivo());
			envelopeBuilder.setCodigoTipoArquivo(getCodigoTipoArquivo());
			envelopeBuilder.setVersaoPGD(getVersaoPGDAtual());
			envelopeBuilder.setCompetencia(getAnoCompetencia(), getPeriodoCompetencia());
			envelopeBuilder.setUF(getUF());
			envelopeBuilder.setHashArquivo(getHash());
			envelopeBuilder.setNome(getNome());
			envelopeBuilder.setNI(this.getNI(), this.getTipoIdentificacao()
					.getCodigo());
			envelopeBuilder.setAreaReservada(getDadosValidacao());
			if (this.hasSignature())
			{
				assert this.getSignatureCount() == 1;
				envelopeBuilder.setTamanhoAssinado(this.getTamanhoAssinado());
				envelopeBuilder.addAssinatura(this.signature.getAssinatura());
			}
			String comentario = "Assinado pelo Receitanet";
			envelopeBuilder.setComentarioAssinatura(comentario);
			envelopeBuilder.setControleRFB(getControlNumber());
			try
			{
				this.envelope = envelopeBuilder.gerarEnvelope();
			} catch (ExcecaoEnvelope e)
			{
				throw new LeituraArquivoException("msg.erro.envelope.geracao");
			}
		}
		return this.envelope;
	}

	/**
	 * @see ArquivoTransmissao#getNome()
	 */
	public final String getNome()
	{
		return this.header.getNome();
	}

	/**
	 * @see ArquivoTransmissao#getSistema()
	 */
	public final String getSistema()
	{
		return this.header.getPrograma();
	}

	public final String getSistemaDNF()
	{
		final String sistema = getSistema();
		if (sistema.startsWith("DNF"))
		{
			return getSistema();
		}
		return null;
	}

	/**
	 * @see ArquivoTransmissao#getTipoIdentificacao()
	 */
	public final TipoIdentificacao getTipoIdentificacao()
	{
		return this.header.getTipoNI();
	}

	/**
	 * @see ArquivoTransmissao#getNI()
	 */
	public final String getNI()
	{
		return this.header.getNI();
	}

	/**
	 * @see ArquivoTransmissao#isDesenvolvimento()
	 */
	public final boolean isDesenvolvimento()
	{
		return this.header.isDesenvolvimento();
	}

	/**
	 * @see ArquivoTransmissao#getCodigoTipoArquivo()
	 */
	public final Integer getCodigoTipoArquivo()
	{
		return this.header.getCodigoTipoArquivo();
	}

	/**
	 * @see ArquivoTransmissao#getPeriodoCompetencia()
	 */
	public final Integer getPeriodoCompetencia()
	{
		return this.header.getPeriodoCompetencia();
	}

	/**
	 * @see ArquivoTransmissao#getAnoCompetencia()
	 */
	public final Integer getAnoCompetencia()
	{
		return this.header.getAnoCompetencia();
	}

	/**
	 * Retorna null.
	 * 
	 * @see serpro.receitanet.ArquivoTransmissao#getCriticaPendente()
	 */
	public final String getCriticaPendente()
	{
		return null;
	}

	/**
	 * @see ArquivoTransmissao#getDadosValidacao()
	 */
	public final byte[] getDadosValidacao()
	{
		return this.header.getConteudo();
	}

	public final byte[] getChaveDadosValidacao()
	{
		return null;
	}

	/**
	 * @see ArquivoTransmissao#getRetificadora()
	 */
	public final int getRetificadora()
	{
		return this.header.getRetificadora();
	}

	/**
	 * @see serpro.receitanet.ArquivoTransmissao#getTamanhoAssinado()
	 */
	public final Long getTamanhoAssinado()
	{
		// Uses the full byte count from processing, which stays correct even when the content was
		// too large to keep in memory.
		return new Long(this.size);
	}

	/**
	 * @see ArquivoTransmissao#getUF()
	 */
	public final String getUF()
	{
		return this.header.getUf();
	}

	/**
	 * @see serpro.receitanet.ArquivoTransmissao#getVersaoPGDAtual()
	 */
	public final Integer getVersaoPGDAtual()
	{
		return this.header.getVersaoPGD();
	}

	public final Window getWindow()
	{
		return this.window;
	}

	/**
	 * getHashMd5 runs first so the digest, including the envelope when signed, is finalised;
	 * getHash then fills hash only if processing left it empty.
	 */
	public final void prepare()
	{
		this.getHashMd5();
		this.getHash();
	}

	/**
	 * @see ArquivoTransmissao#getExercicioArquivo()
	 */
	public final String getExercicioArquivo()
	{
		return this.header.getExercicioArquivo();
	}

	public final Map getAttributes()
	{
		return new HashMap();
	}

	/**
	 * digestValue is cached because MessageDigest.digest() resets the digest, so a second
	 * finalisation would give a different value; clones keep callers from altering the cache.
	 */
	public final byte[] getHashMd5()
	{
		if (digestValue != null)
		{
			// retorna o array de bytes clonado
			return digestValue.clone();
		} else if (digest == null)
		{
			// Processing never ran, so no digest exists to finish, and the superclass answer is
			// used instead.
			return super.getHashMd5();
		}
		if (this.hasSignature())
		{
			// The envelope is added only once, just before finalising, since later calls return
			// the cached value.
			this.digest.update(this.buildEnvelope());
		}
		digestValue = this.digest.digest();
		// retorna o array de bytes clonado
		return digestValue.clone();
	}

	private File file;
	private byte[] data;
	private long size;
	/**
	 * When true, data is null and the content must be read again from file through openStream.
	 */
	private boolean truncated = false;
	private Window window;
	private AssinaturaDigital signature;
	private byte[] envelope;
	private ProgressMonitor progressMonitor;
	private byte[] hash;
	private ArquivoReceita header;
	private MessageDigest digest;
	private byte[] digestValue;

	public final byte[] getHashSped()
	{
		return null;
	}

	public final String getVersaoPGDTexto()
	{
		return null;
	}

}
