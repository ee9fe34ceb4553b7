/*
 * A growable byte buffer: dados is the backing array and tamanho is the count of valid bytes at
 * its front. Each write first calls garantirCapacidade, which reallocates when needed.
 */
package serpro.receitanet.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Lista de bytes que cresce conforme necessário.
 */
public final class ByteList {

	private byte[] dados;
	private int tamanho;

	public ByteList() {
		this(256);
	}

	public ByteList(final int capacidade) {
		// At least 16, so a zero or negative capacity still yields a usable array that doubling
		// can grow.
		this.dados = new byte[Math.max(capacidade, 16)];
	}

	public void add(final byte valor) {
		garantirCapacidade(this.tamanho + 1);
		this.dados[this.tamanho++] = valor;
	}

	public void addAll(final byte[] valores) {
		garantirCapacidade(this.tamanho + valores.length);
		System.arraycopy(valores, 0, this.dados, this.tamanho, valores.length);
		this.tamanho += valores.length;
	}

	public byte get(final int indice) {
		Objects.checkIndex(indice, this.tamanho);
		return this.dados[indice];
	}

	public int size() {
		return this.tamanho;
	}

	public byte[] toArray() {
		// Copies only the valid bytes, so later changes do not affect the returned array.
		return Arrays.copyOf(this.dados, this.tamanho);
	}

	public void clear() {
		// Keeps the array; old bytes stay but are unreachable and are overwritten by later adds.
		this.tamanho = 0;
	}

	public byte removeLast() {
		// On an empty list this checks index -1 against 0 and throws.
		Objects.checkIndex(this.tamanho - 1, this.tamanho);
		return this.dados[--this.tamanho];
	}

	private void garantirCapacidade(final int minimo) {
		if (minimo > this.dados.length) {
			// Grows to double or to the exact need, whichever is larger: capacity 256 holding 10
			// bytes, plus 600 more, needs 610 > 512, so it becomes 610.
			this.dados = Arrays.copyOf(this.dados, Math.max(minimo, this.dados.length * 2));
		}
	}
}
