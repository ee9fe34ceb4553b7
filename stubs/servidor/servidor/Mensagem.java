// Substituto do servidor de transmissão da Receita Federal: código próprio, escrito a partir
// do lado cliente do protocolo (serpro.receitanet.MessageWriter e as mensagens recebidas).
package servidor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Mensagem do protocolo no formato de MessageWriter: o código e, para cada campo, um byte com o
 * tamanho do nome (bit 0x80: tamanho do valor em 2 bytes), o nome, o tamanho do valor e o valor.
 */
final class Mensagem {

	private final int codigo;

	private final List<String> nomes = new ArrayList<>();

	private final List<byte[]> valores = new ArrayList<>();

	Mensagem(final int codigo) {
		this.codigo = codigo;
	}

	/**
	 * Lê uma mensagem recebida.
	 */
	static Mensagem ler(final byte[] dados, final int inicio) throws IOException {
		if (dados.length <= inicio) {
			throw new IOException("Mensagem vazia");
		}
		final Mensagem mensagem = new Mensagem(dados[inicio] & 0xFF);
		int posicao = inicio + 1;
		try {
			while (posicao < dados.length) {
				final boolean tamanhoLongo = (dados[posicao] & 0x80) != 0;
				final int tamanhoNome = dados[posicao++] & 0x1F;
				final String nome = new String(dados, posicao, tamanhoNome, StandardCharsets.ISO_8859_1);
				posicao += tamanhoNome;
				int tamanho = dados[posicao++] & 0xFF;
				if (tamanhoLongo) {
					tamanho = (tamanho << 8) | (dados[posicao++] & 0xFF);
				}
				final byte[] valor = new byte[tamanho];
				System.arraycopy(dados, posicao, valor, 0, tamanho);
				posicao += tamanho;
				mensagem.comBytes(nome, valor);
			}
		} catch (final IndexOutOfBoundsException e) {
			throw new IOException("Mensagem truncada (código " + mensagem.codigo + ")");
		}
		return mensagem;
	}

	int getCodigo() {
		return codigo;
	}

	Mensagem comBytes(final String nome, final byte[] valor) {
		if (valor != null && valor.length > 0) {
			nomes.add(nome.toUpperCase());
			valores.add(valor);
		}
		return this;
	}

	Mensagem comTexto(final String nome, final String valor) {
		return comBytes(nome, valor == null ? null : valor.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Acrescenta um número big-endian com a quantidade de bytes informada.
	 */
	Mensagem comNumero(final String nome, final long valor, final int tamanho) {
		final byte[] bytes = new byte[tamanho];
		for (int i = 0; i < tamanho; i++) {
			bytes[i] = (byte) (valor >>> (8 * (tamanho - 1 - i)));
		}
		return comBytes(nome, bytes);
	}

	Mensagem comBooleano(final String nome, final boolean valor) {
		return comNumero(nome, valor ? 1 : 0, 1);
	}

	/**
	 * @return os valores dos campos com este nome, na ordem em que vieram (o nome vazio junta os campos sem nome)
	 */
	List<byte[]> getTodos(final String nome) {
		final List<byte[]> todos = new ArrayList<>();
		for (int i = 0; i < nomes.size(); i++) {
			if (nomes.get(i).equals(nome.toUpperCase())) {
				todos.add(valores.get(i));
			}
		}
		return todos;
	}

	/**
	 * @return o valor do campo, ou <code>null</code> quando ausente
	 */
	byte[] getBytes(final String nome) {
		final List<byte[]> todos = getTodos(nome);
		return todos.isEmpty() ? null : todos.get(0);
	}

	String getTexto(final String nome) {
		final byte[] valor = getBytes(nome);
		return valor == null ? null : new String(valor, StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return o número big-endian sem sinal do campo, ou zero quando ausente
	 */
	long getNumero(final String nome) {
		final byte[] valor = getBytes(nome);
		return valor == null ? 0 : numero(valor);
	}

	static long numero(final byte[] valor) {
		long numero = 0;
		for (final byte b : valor) {
			numero = (numero << 8) | (b & 0xFF);
		}
		return numero;
	}

	/**
	 * @return os bytes da mensagem
	 */
	byte[] gerar() {
		final ByteArrayOutputStream saida = new ByteArrayOutputStream();
		saida.write(codigo);
		for (int i = 0; i < nomes.size(); i++) {
			final byte[] nome = nomes.get(i).getBytes(StandardCharsets.ISO_8859_1);
			final byte[] valor = valores.get(i);
			final boolean tamanhoLongo = valor.length > 255;
			saida.write((tamanhoLongo ? 0x80 : 0) | nome.length);
			saida.write(nome, 0, nome.length);
			if (tamanhoLongo) {
				saida.write(valor.length >> 8);
			}
			saida.write(valor.length);
			saida.write(valor, 0, valor.length);
		}
		return saida.toByteArray();
	}
}
