/*
 * Holds test-time switches (a substitute server date, a disabled validator, a waived signature and
 * a validator test directory) behind getters and setters. The date is read and written under the
 * object's lock, while the two flags are volatile and change without locking.
 */
package serpro.receitanet;

import java.util.Date;

/**
 * Determina o comportamento do Receitanet para verificação,
 * assinatura e geração de arquivos durante testes.
 */
public final class ConfiguracaoTeste {

	public final synchronized Date getDataServidor() {
		return _dataServidor;
	}

	public final synchronized void setDataServidor(final Date dataServidor) {
		ReceitanetUtils.verificarNaoNulo(dataServidor, "Data nula");
		// Stores a copy, so later changes to the caller's Date object do not alter the configured
		// date.
		this._dataServidor = new Date(dataServidor.getTime());
	}

	public final synchronized void usarDataReal() {
		// Null means there is no override, so isDataServidorRedefinida then returns false.
		this._dataServidor = null;
	}
	
	public final synchronized boolean isDataServidorRedefinida() {
		return _dataServidor != null;
	}
	
	public final boolean isValidadorDesativado() {
		return _desativarValidador;
	}

	public final void ativarValidador() {
		this._desativarValidador = false;
	}

	public final void desativarValidador() {
		this._desativarValidador = true;
	}
	
	public final boolean isAssinaturaDesobrigada() {
		return _desobrigarAssinatura;
	}

	/**
	 * Desabilita a desobrigação de assinatura, caso estivesse selecionada.
	 */
	public final void obrigarAssinatura() {
		this._desobrigarAssinatura = false;
	}
	
	/**
	 * Habilita a desobrigação da assinatura.
	 */
	public final void desobrigarAssinatura() {
		this._desobrigarAssinatura = true;
	}
	
	public final void setTesteValidador(final String dirTeste) {
		// Null becomes an empty string, so getTesteValidador never returns null.
		this._testeValidador = dirTeste == null ? "" : dirTeste;
	}

	public final String getTesteValidador() {
		return _testeValidador;
	}

	public final synchronized ConfiguracaoTeste criarCopia() {
		final ConfiguracaoTeste copia = new ConfiguracaoTeste();
		if (_dataServidor != null) {
			// A null date stays null in the copy, which keeps the real-date state.
			copia._dataServidor = new Date(_dataServidor.getTime());
		}
		copia._desativarValidador = _desativarValidador;
		copia._desobrigarAssinatura = _desobrigarAssinatura;
		copia._testeValidador = _testeValidador;
		return copia;
	}

	private String _testeValidador = ""; // Vazio quando não definido.

	/**
	 * Volatile so a change made on one thread is seen by other threads without a lock.
	 */
	private volatile boolean _desativarValidador;
	private volatile boolean _desobrigarAssinatura; 
	private Date _dataServidor;

}
