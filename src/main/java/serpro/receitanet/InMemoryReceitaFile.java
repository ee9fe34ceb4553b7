/*
 * Wraps a declaration held entirely as a byte array so it can be sent through the same
 * ArquivoTransmissao contract as a disk file. The constructor parses the header from the bytes,
 * trying the V2 layout first and then V1, and turns every parse or policy failure into a
 * message-key exception. executarProcessamento must run next: it streams the content through a
 * VerificadorStream and fills bytes, hashValue and digestValue, which the stream, size and hash
 * accessors read. The signature methods always report that no signature exists, and most
 * descriptive getters delegate to the parsed header.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import serpro.receitanet.util.ByteList;

public final class InMemoryReceitaFile extends ArquivoTransmissao
{
	/**
	 * Raw input as given to the constructor; bytes, not this array, is what gets transmitted.
	 */
	private byte[] content;
	private byte[] bytes;
	private LinhaReceita reader;
	private ArquivoReceita header;
	private byte[] hashValue;
	private byte[] digestValue;

	public InMemoryReceitaFile(byte[] content)
	{
		this.content = content;
		InputStream stream = null;
		try
		{
			try
			{
				stream = new ByteArrayInputStream(this.content);
				this.reader = new LinhaReceita(stream);
			} finally
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			ArquivoReceita ar;
			// criar returns null when the content does not match its layout, so V2 is tried before
			// V1; if both return null the check below reports a corrupted file.
			if ((ar = ArquivoReceitaV2.criar(this.reader)) != null)
			{
				header = ar;
			} else
			{
				header = ArquivoReceitaV1.criar(this.reader);
			}
			if(header == null) {
				throw new ControleException("msg.erro.arquivo_invalido.arquivo_corrompido");
			}
			// Runs only after a header was found, so a blocked configuration is reported for
			// readable files and not in place of a parse error.
			if (isBloqueioJava())
			{
				throw new ControleException("controle.erro.bloqueio_java");
			}
		} catch (IOException e)
		{
			// The I/O, invalid-header and corrupted-file failures are each mapped to a message
			// key; only InvalidHeaderException keeps its cause.
			throw new ControleException("msg.erro.leitura_arquivo");
		} catch (InvalidHeaderException e)
		{
			throw new MensagemException("msg.erro.arquivo_invalido.declaracao_nao_permitida", e);
		} catch (CorruptedFileException e)
		{
			throw new MensagemException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
		}
		// Sits outside the try, so this MensagemException reaches the caller directly instead of
		// passing through the mapping above.
		if (!header.isFormatoValido())
		{
			throw new MensagemException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
		}
	}

	protected final void executarProcessamento()
	{
		VerificadorStream verificador = null;
		ByteArrayInputStream ve = null;
		try
		{
			int offset = this.header.getTamanhoCabecalho();
			ve = new ByteArrayInputStream(this.content);
			// The header size is passed as the offset, so the verifier knows where the header ends
			// inside the same byte array.
			verificador = new VerificadorStream(ve, offset);
			ByteList byteArray = new ByteList(this.content.length);
			int b;
			// Every byte is pulled through the verifier, which is what lets it supply the MD5
			// results read just below once the stream is exhausted.
			while ((b = verificador.read()) != -1)
				byteArray.add((byte) b);
			this.bytes = byteArray.toArray();
			this.hashValue = verificador.getMd5Resultado();
			this.digestValue = verificador.copiaMd5().digest();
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
			// Close failures are only logged, so they never replace the result or the exception
			// already leaving the try block.
			if (verificador != null)
			{
				try
				{
					verificador.close();
				} catch (IOException logOnly)
				{
					ReceitanetLogger.SINGLETON.registrar(Level.INFO, "Um arquivo n\u00e3o p\u00f4de ser fechado.",
							logOnly);
				}
			}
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
		}
	}

	/**
	 * Arquivo em memória não é assinado.
	 */
	public final void sign(AssinadorReceitaNet assinador)
	{
	}

	/**
	 * 
	 * @see ArquivoTransmissao#hasSignature()
	 */
	public final boolean hasSignature()
	{
		return false;
	}

	/**
	 * @return vetor vazio
	 * @see ArquivoTransmissao#getSignatures()
	 */
	public final AssinaturaDigital[] getSignatures()
	{
		return new AssinaturaDigital[0];
	}

	public final int getSignatureCount()
	{
		return 0;
	}

	/**
	 * 
	 * @see ArquivoTransmissao#openInputStream()
	 */
	public final InputStream openInputStream()
	{
		// A fresh stream over bytes on every call, so repeated transmissions each start at offset
		// zero; it throws NullPointerException if executarProcessamento has not filled bytes.
		return new ByteArrayInputStream(this.bytes);
	}

	public final byte[] getHash()
	{
		return this.hashValue;
	}

	/**
	 * Unlike getHash, which simply returns null before processing, this refuses to answer until
	 * executarProcessamento has computed digestValue.
	 */
	public final byte[] getHashMd5()
	{
		if (this.digestValue == null)
		{
			throw new IllegalStateException("\u00c9 preciso validar o arquivo antes de obter os dados de transmiss\u00e3o.");
		}
		return this.digestValue;
	}

	public final void prepare()
	{
		// nada a preparar para arquivo em memória
	}

	/**
	 * 
	 * @see ArquivoTransmissao#getTotalSize()
	 */
	public final long getTotalSize()
	{
		// Equals getSize because nothing, such as a signature envelope, is ever appended to an
		// in-memory file.
		return this.bytes.length;
	}

	public final long getSize()
	{
		return this.bytes.length;
	}

	public final Long getTamanhoAssinado()
	{
		return (long) this.bytes.length;
	}

	/**
	 * @see ArquivoTransmissao#getControlNumber()
	 */
	public final long getControlNumber()
	{
		return this.header.getSequencial();
	}

	/**
	 * Retorna sempre null.
	 * 
	 * @see serpro.receitanet.ArquivoTransmissao#getArquivo()
	 */
	public final File getArquivo()
	{
		return null;
	}

	/**
	 * Retorna sempre 'false',
	 * 
	 * @see serpro.receitanet.ArquivoTransmissao#isCertificavel()
	 */
	public final boolean isCertificavel()
	{
		return false;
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
		// The program name is returned only when it starts with "DNF"; any other program name
		// yields null.
		if (sistema.startsWith("DNF"))
		{
			return getSistema();
		}
		return null;
	}

	/**
	 * @see ArquivoTransmissao#getNome()
	 */
	public final String getNome()
	{
		return this.header.getNome();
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
	 * @see ArquivoTransmissao#getExercicioPGD()
	 */
	public final String getExercicioPGD()
	{
		return this.header.getExercicioPGD();
	}

	/**
	 * @see ArquivoTransmissao#getExercicioArquivo()
	 */
	public final String getExercicioArquivo()
	{
		return this.header.getExercicioArquivo();
	}

	/**
	 * @see ArquivoTransmissao#getRetificadora()
	 */
	public final int getRetificadora()
	{
		return this.header.getRetificadora();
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

	/**
	 * @see ArquivoTransmissao#getAttributes()
	 */
	public final Map getAttributes()
	{
		// A new empty map on each call, so changes made by a caller are not kept.
		return new HashMap();
	}

	public final Window getWindow()
	{
		return null;
	}

	public final byte[] getHashSped()
	{
		return null;
	}

	public final String getVersaoPGDTexto()
	{
		return null;
	}

}
