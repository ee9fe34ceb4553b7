package serpro.receitanet;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;
import jsignnet.gui.DialogoCertificados;

import serpro.receitanet.gui.HelpAction;
import serpro.receitanet.gui.UiUtils;
import serpro.receitanet.util.Imagem;

public final class AssinadorReceitaNet {

	/**
	 * @param janela Componente de interface gráfica vinculado ao processo. Deve
	 * ser uma instância de <code>JDialog</code> ou <code>JFrame</code>.
	 */
	public AssinadorReceitaNet(final Window janela) {
		if (Objects.equals(null, janela) == false
				&& JDialog.class.isInstance(janela) == false
				&& JFrame.class.isInstance(janela) == false) {
			throw new IllegalArgumentException();
		}
		this.janela = janela;
	}

	/**
	 * Assina um <code>InputStream</code> com o algoritmo de hashing <code>algoritmo</code>. 
	 * 
	 * @param stream Stream a ser assinado.
	 * @return A assinatura do arquivo em <code>stream</code>.
	 */
	public final byte[] assinarStream(final InputStream stream, final Hash algoritmo) {
		if (algoritmo == null) {
			throw new IllegalArgumentException("Algoritmo de hashing inválido:" + algoritmo);
		}
		final ProgressMonitor progresso = ProgressMonitor.createWithTitle(this.janela, "Assinando o arquivo");
		byte[] digest;
		try {
			progresso.setMessage("Preparando para assinar...");
			progresso.start();
			digest = algoritmo.geraDigest(stream, progresso);
			if (progresso.foiCancelado()) {
				throw new CancelamentoException("cancelamento.processamento");
			}
		} catch (final IOException e) {
			throw new DigitalSignatureException(e).comDetalhe("Erro ao ler arquivo durante assinatura.");
		} catch (final NoSuchAlgorithmException e) {
			throw new LeituraArquivoException("erro.imp.falta_algoritmo");
		} finally {
			// Fechar o progresso que ainda estiver aberto.
			progresso.close();
		}
		return assinarDados(digest);
	}

	/**
	 * Assina um bloco de dados.
	 * 
	 * @return A assinatura do bloco informado.
	 */
	public final byte[] assinarDados(final byte[] dados) {
		try {
			if (Objects.equals(null, this.certificado) == false) {
				return assinarComCertificado(Hash.MESMO_DO_CERTIFICADO, 
						dados, this.senha, this.certificado, this.janela);
			}

			// Abrir a janela de seleção de certificado.
			DialogoCertificados selecao;
			if (JDialog.class.isInstance(this.janela)) {
				selecao = new DialogoCertificados((JDialog) this.janela);
			} else if (this.janela == null || JFrame.class.isInstance(this.janela)) {
				selecao = new DialogoCertificados((JFrame) this.janela);
			} else {
				return null;
			}
			selecao.setAjuda(new HelpAction("ajuda.jsignnet.url", null, false), 
					Imagem.criar("serpro/receitanet/recursos/ajuda.png"));
			selecao.setLogger(ReceitanetLogger.SINGLETON.getLogger());
			selecao.setLogotipo(new JLabel(Imagem.criar("serpro/receitanet/recursos/receitanet-logo.png")));
			selecao.setBotaoOk("Assinar", KeyEvent.VK_A);
			selecao.setConfigurador(ReceitanetUtils.getDiretorioConfig());
			UiUtils.centerOnScreen(selecao);
			
			selecao.setVisible(true);
			
			final X509CertificadoWrapper certSel = selecao.getCertificadoSelecionado();
			if (certSel == null) {
				return null;
			}
			return assinarComCertificado(Hash.MESMO_DO_CERTIFICADO,
					dados, null, certSel, this.janela);
		} catch (JSignException e) {
			throw new DigitalSignatureException(e);
		}
	}

	/**
	 * Pré-configura um certificado digital, evitando que o usuário o
	 * tenha que especificá-lo manualmente.
	 * 
	 * @param certSel Certificado digital previamente selecionado e
	 *        inicializado para uso.
	 * @param senha Senha para a chave privada ou <code>null</code>.
	 */
	public final void configurarCertificado(final X509CertificadoWrapper certSel, final char[] senha) {
		this.certificado = certSel;
		this.senha = senha;
	}
	
	/**
	 * Assina um bloco de dados com o certificado informado.
	 */
	private byte[] assinarComCertificado(final Hash algoritmo, final byte[] digest,
			final char[] senha, final X509CertificadoWrapper certSel,
			final Window janela) {
		CertificateHolder.setCertificate(certSel);
		return certSel.assinar(algoritmo, digest, senha, true, true, janela);
	}
	
	private Window janela;
	private X509CertificadoWrapper certificado;
	private char[] senha;
	
}
