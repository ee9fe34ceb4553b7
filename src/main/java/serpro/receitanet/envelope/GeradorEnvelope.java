/*
 * Collects envelope fields as strings in an insertion-ordered map and serializes them into the
 * block-plus-trailer layout that Envelope.importar parses. Each setter goes through definir, where
 * null removes the key, a byte array becomes lowercase hex and other values use toString.
 * gerarEnvelope writes one key=value line per entry in the order the keys were first set. It
 * rejects any entry the reader could not split back, then appends the zero-padded byte count and
 * the marker.
 */
package serpro.receitanet.envelope;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import serpro.receitanet.TipoIdentificacao;
import serpro.receitanet.util.Conversoes;
import serpro.receitanet.util.Misc;

/**
 * Gera o envelope (bloco de dados descritivos) anexado ao final de um arquivo de transmissão.
 * O formato está descrito em {@link Envelope}; valores nulos são omitidos.
 */
public class GeradorEnvelope
{
	/**
	 * Setting a key again replaces its value but keeps the key's original position in the output.
	 */
	private final Map<String, String> campos = new LinkedHashMap<String, String>();

	/**
	 * Counter for signature keys; it only grows.
	 */
	private int quantidadeAssinaturas;

	public void setDesenvolvimento(Boolean desenvolvimento)
	{
		definir(Envelope.DESENVOLVIMENTO, desenvolvimento);
	}

	public void setCertificavel(boolean certificavel)
	{
		// The primitive parameter means this key can never be removed.
		definir(Envelope.CERTIFICAVEL, Boolean.valueOf(certificavel));
	}

	public void setRetificadora(Integer retificador)
	{
		definir(Envelope.RETIFICADOR, retificador);
	}

	public void setSistema(String sistema)
	{
		definir(Envelope.SISTEMA, sistema);
	}

	public void setExercicioPGD(String exercicio)
	{
		definir(Envelope.EXERCICIO_PA, exercicio);
	}

	public void setExercicioArquivo(String exercicio)
	{
		definir(Envelope.EXERCICIO_ARQUIVO, exercicio);
	}

	public void setCodigoTipoArquivo(Integer codigo)
	{
		definir(Envelope.CODIGO_TIPO_ARQUIVO, codigo);
	}

	public void setVersaoPGD(Integer versao)
	{
		definir(Envelope.VERSAO_PA, versao);
	}

	public void setCompetencia(Integer ano, Integer periodo)
	{
		definir(Envelope.ANO_COMPETENCIA, ano);
		definir(Envelope.PERIODO_COMPETENCIA, periodo);
	}

	public void setUF(String uf)
	{
		definir(Envelope.UF, uf);
	}

	public void setHashArquivo(byte[] hash)
	{
		definir(Envelope.HASH_ARQUIVO, hash);
	}

	public void setNome(String nome)
	{
		definir(Envelope.NOME, nome);
	}

	/**
	 * @param tipo sigla do tipo de identificação (CPF, CNPJ ou NIRF).
	 */
	public void setNI(String ni, String tipo)
	{
		definir(Envelope.NI, ni);
		definir(Envelope.TIPO_NI, tipo);
	}

	/**
	 * @param codigoTipo código do tipo de identificação, como em TipoIdentificacao.getCodigo().
	 */
	public void setNI(String ni, int codigoTipo)
	{
		// Stores the name TipoIdentificacao gives for the code as the tipoNI text.
		setNI(ni, TipoIdentificacao.ofCodigo(codigoTipo).getNome());
	}

	public void setAreaReservada(byte[] dados)
	{
		definir(Envelope.DADOS_VALIDADOR, dados);
	}

	public void setPendenciaUpload(String critica)
	{
		definir(Envelope.CRITICA_PENDENCIA_UPLOAD, critica);
	}

	public void setTamanhoAssinado(Long tamanho)
	{
		definir(Envelope.TAMANHO_ASSINADO, tamanho);
	}

	public void addAssinatura(byte[] assinatura)
	{
		// Pre-increment numbers signatures from 1: the first call writes assinatura.1 and the
		// second assinatura.2.
		definir(Envelope.ASSINATURA + (++quantidadeAssinaturas), assinatura);
	}

	public void setComentarioAssinatura(String comentario)
	{
		definir(Envelope.COMENTARIO_ASSINATURA, comentario);
	}

	public void setControleRFB(long controle)
	{
		definir(Envelope.CONTROLE_RFB, Long.valueOf(controle));
	}

	public void addExtra(String nome, String valor)
	{
		// Envelope stores the value under the name without the ext_ prefix.
		definir(Envelope.PREFIXO_EXTRA + nome, valor);
	}

	/**
	 * Gera os bytes do envelope: o bloco de linhas chave=valor seguido do trailer.
	 */
	public byte[] gerarEnvelope() throws ExcecaoEnvelope
	{
		StringBuilder bloco = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> i = campos.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<String, String> e = i.next();
			String chave = e.getKey();
			String valor = e.getValue();
			// The reader splits at the first = and at line breaks, so either in a key, or a break
			// in a value, would corrupt the layout. Characters outside ISO-8859-1 would be
			// replaced when encoded, so they are rejected too.
			if (chave.indexOf('=') >= 0 || temQuebraLinha(chave) || temQuebraLinha(valor)
					|| !Envelope.CHARSET.newEncoder().canEncode(chave + valor))
				throw new ExcecaoEnvelope("Dado não representável no envelope: " + chave);
			bloco.append(chave).append('=').append(valor).append('\n');
		}

		byte[] bytesBloco = Conversoes.bytesFromString(bloco.toString());
		// Example: a 40-byte block gives the trailer "0000000040RNETENV1".
		String trailer = Misc.preencherComZerosAEsquerda(String.valueOf(bytesBloco.length), Envelope.TAMANHO_DIGITOS)
				+ Envelope.MARCADOR;

		ByteArrayOutputStream saida = new ByteArrayOutputStream(bytesBloco.length + Envelope.TAMANHO_TRAILER);
		saida.writeBytes(bytesBloco);
		saida.writeBytes(Conversoes.bytesFromString(trailer));
		return saida.toByteArray();
	}

	private void definir(String chave, Object valor)
	{
		// Removing on null lets a setter clear a value set earlier, so the key is omitted.
		if (valor == null)
			campos.remove(chave);
		else if (valor instanceof byte[])
			campos.put(chave, Conversoes.hexStringFromBytes((byte[]) valor));
		else
			campos.put(chave, valor.toString());
	}

	private static boolean temQuebraLinha(String s)
	{
		// Both LF and CR are refused.
		return s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0;
	}
}
