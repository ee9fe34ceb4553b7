package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import serpro.receitanet.envelope.Envelope;
import serpro.receitanet.envelope.ExcecaoEnvelope;
import serpro.receitanet.gui.MessageDialogs;

/**
 * Esta classe implementa a interface {@link serpro.receitanet.Receitanet}.
 */
public class ControleReceitanet implements Receitanet, ReceitanetSPED {
	
	/**
	 * Flag que indica se o envio foi pedido por um programa que chama a biblioteca, e não pela janela do Receitanet.
	 */
	private boolean libraryCall = false;
	/**
	 * Flag que indica se deve exibir mensagens de confirmação ou não.
	 */
	private boolean showConfirmation = true;
	
	private ProgressMonitor progressMonitor = null;
	
	/**
	 * Inicia o logger usado pelo {@link ControleReceitanet}.
	 */
	public ControleReceitanet() {
		// Every instance adds the log file again through the shared logger.
		ReceitanetLogger.SINGLETON.adicionarArquivo();
	}
	
	/**
	 * Cria o {@link ArquivoTransmissao} para a abertura de um determinado tipo de arquivo.
	 * {@link #validateFile(File)}
	 * @param arquivo O arquivo que será usado.
	 * @return O {@link ArquivoTransmissao} específico do arquivo usado.
	 */
	public final ArquivoTransmissao openFile(File arquivo, final JFrame frame) {
		// The existence, directory and empty checks run before the extension check. A null file is
		// reported as missing, not as a NullPointerException.
		validateFile(arquivo);
		
		// verifica se é uma cópia de segurança
		if(arquivo.getName().toUpperCase().endsWith(".DBK")) {
			// The extension is upper-cased before the check, so "x.dbk" is rejected as well.
			throw new MensagemException("msg.erro.arquivo_invalido.copia_seguranca");
		}
		
		Envelope env = new Envelope();
		ArquivoTransmissao at;
		try {
			// The file goes to SignedEnvelopeFile when the envelope import accepts it. Otherwise
			// it is opened as a plain ReceitaFile.
			if(env.importar(arquivo)) {
				at = new SignedEnvelopeFile(arquivo, frame);
			}
			else {
				at = new ReceitaFile(arquivo, frame, getProgressMonitor(frame));
			}
		}
		catch (IOException e) {
			throw new ControleException("msg.erro.leitura_arquivo",e);
		}
		catch (ExcecaoEnvelope e) {
			throw new ControleException("msg.erro.leitura_arquivo",e);
		}
		
		// The access checks run on the parsed file, because its flags are only known after
		// construction.
		checkAccess(at);

		return at;
	}
	
	/**
	 * Executa os testes de acesso do arquivo de transmissão.
	 * 	<li>Teste para arquivo com bloqueio Java.
	 * 	<li>Teste para arquivo de certificação que foi aberto na versão de produção.
	 * @param at o arquivo de transmissão.
	 */
	private void checkAccess(ArquivoTransmissao at) {
		//Teste para arquivo com bloqueio Java
		if(at.isBloqueioJava()) {
			throw new ControleException("controle.erro.bloqueio_java");
		}
		checkProductionVersion(at);
	}
	
	/**
	 * Executa vários testes para ver se o arquivo é válido.
	 * @throws MensagemException Aviso para o usuário. Uma das seguintes mensagens: 
	 * 	<li>msg.erro.arquivo_invalido.arquivo_inexistente
	 * 	<li>msg.erro.arquivo_invalido.arquivo_diretorio
	 * 	<li>msg.erro.arquivo_invalido.arquivo_corrompido
	 */
	private static void validateFile(File arquivo) {
		// A null file and a missing file give the same message.
		if (arquivo == null) {
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente");
		}
		if (!arquivo.exists()) {
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente");
		}
		if (arquivo.isDirectory()) {
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_diretorio");
		}
		// A zero-length file is reported as corrupted, not as missing.
		if(arquivo.length() == 0) {
			throw new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido");
		}
	}
	
	@Override
	public int enviarSPED(Map parametros, StringBuffer msg) {
		List mensagens = new ArrayList();
		ArrayList retornos = new ArrayList();
		int retorno = enviarSPED(Collections.singletonList(parametros), mensagens, retornos);
		// The list overload always adds one entry per parameter map, so index 0 exists here.
		if(mensagens.get(0) != null) {
			msg.append((String) mensagens.get(0));
		}
		return retorno;
	}

	@Override
	public int enviarSPED(List parametros, List mensagens, List retornos) {
		if(mensagens == null) throw new IllegalArgumentException("A lista que conterá as mensagens não pode ser nula.");
		if(retornos == null) throw new IllegalArgumentException("A lista que conterá os retornos não pode ser nulo.");
		if(parametros == null || parametros.size() <= 0) throw new IllegalArgumentException("A lista de parâmetros não pode ser nula ou vazia.");
		
		List transmitirRetornos = new ArrayList();
		String[] texto = new String[parametros.size()];
		Integer[] codigos = new Integer[parametros.size()];
		
		try {
			// Nothing in this class sets the flag back to false, so later sends from this instance
			// are also marked as library calls.
			libraryCall = true;
			ArquivoTransmissao arquivo = null;
			List transmitir = new ArrayList();
			Iterator i = parametros.iterator();
			while(i.hasNext()) {
				Map propriedades = (Map) i.next();
				arquivo = new SpedFile(propriedades);
				validateFile(arquivo.getArquivo());
				checkAccess(arquivo);
				// This list is passed to transmit as the send types. All entries are 0, so SPED
				// files are never signed there.
				transmitirRetornos.add(Integer.valueOf(0));
				transmitir.add(arquivo);
			}
			
			// The window comes from the last file built. It is never null, because an empty
			// parameter list is rejected above.
			Window parent = arquivo.getWindow();
			MessageDialogs.getInstance().setOwner(parent);
			int ret = transmit(parent, transmitir, transmitirRetornos, texto, codigos);
            mensagens.addAll(Arrays.asList(texto));
            retornos.addAll(Arrays.asList(codigos));
            return ret;
		}
		catch (Throwable error) {
			// Failures here are not wrapped with a file index. A non-ReceitanetException is
			// charged to position 0.
			handleErrors(error, texto, codigos);
            mensagens.addAll(Arrays.asList(texto));
            retornos.addAll(Arrays.asList(codigos));
            return 1;
		}
	}
	
	/**
	 * Executa o tratamento de erros.
	 * @param error A exceção 
	 * @param msg Receberá a mensagem de erro.
	 * @return 1, indicando falha.
	 */
	private static int handleError(Throwable error, StringBuffer msg) {
		// Errors are logged and rethrown, never turned into a return code.
		if (error instanceof Error) {
			ReceitanetLogger.SINGLETON.registrar(Level.SEVERE, "ERRO!\nHouve a seguinte falha ao executar o Receitanet:\n", error);
			throw (Error) error;
		}
		
		Exception e = (Exception) error;
		
		try {
			// The exception is rethrown so that the catch clauses pick the handler by type. The
			// order of the clauses decides which one wins.
			throw e;
		} catch (CancelamentoException ce) {
			// A cancellation only passes on its message and is not logged.
			msg.append(ce.getMessage());
			return 1;
		} catch (ErroInternoException ie) {
			msg.append(MensagensReceitanet.getMensagem("controle.erro.erro_interno"));
			ie.registrar();
			return 1;
		} catch (ReceitanetException e2) {
			msg.append(e2.getMessage());
			e2.registrar();
			return 1;
		} catch (RuntimeException e5) {
			StringWriter sw = new StringWriter();
			e5.printStackTrace(new PrintWriter(sw));
			ReceitanetLogger.SINGLETON.severo("Ocorreu uma exceção não chechada que vazou.\n" + e5.getMessage() + "\n" + sw);
			msg.append(MensagensReceitanet.getMensagem("controle.erro.erro_interno"));
			return 1;
		} catch (Exception e6) {
			StringWriter sw = new StringWriter();
			e6.printStackTrace(new PrintWriter(sw));
			ReceitanetLogger.SINGLETON.severo("Ocorreu uma exceção chechada que vazou.\n" + e6.getMessage() + "\n" + sw);
			msg.append(MensagensReceitanet.getMensagem("controle.erro.erro_interno"));
			return 1;
		}
	}
	
	/**
	 * Executa o tratamento de erros.
	 * @param error A exceção 
	 * @param msg Receberá a mensagem de erro na posição do arquivo que falhou.
	 * @param retornos Receberá os códigos de retorno de cada arquivo.
	 * @return 1, indicando falha.
	 */
	private static int handleErrors(Throwable error, String[] msg, Integer[] retornos) {
		if (error instanceof Error) {
			ReceitanetLogger.SINGLETON.registrar(Level.SEVERE, "ERRO!\nHouve a seguinte falha ao executar o Receitanet:\n", error);
			throw (Error) error;
		}
		
		Exception e = (Exception) error;
		
		int codigo = 0;
		
		// The exception's code is the index of the file that failed. Files before it get 0 and
		// files after it get -1. Example: 3 files failing at index 1 give [0, 1, -1].
		if(e instanceof ReceitanetException) {
			codigo = ((ReceitanetException)e).getCodigo();
			for (int i = 0; i < retornos.length; i++) {
				if(i < codigo) {
					retornos[i] = 0;	
				}
				else if(i > codigo) {
					retornos[i] = -1;
				}
			}
			// The wrapper's cause is unwrapped so that the message and logging come from the
			// original exception.
			if(e instanceof CodigoErroException && e.getCause() instanceof Exception) {
				e = (Exception)e.getCause();
			}
		}
		// Any other exception has code 0, so the first file is marked as failed.
		retornos[codigo] = 1;
		
		try {
			throw e;
		} catch (CancelamentoException ce) {
			msg[codigo] = ce.getMessage();
			return 1;
		} catch (ErroInternoException ie) {
			msg[codigo] = MensagensReceitanet.getMensagem("controle.erro.erro_interno");
			ie.registrar();
			return 1;
		} catch (ReceitanetException e2) {
			msg[codigo] = e2.getMessage();
			e2.registrar();
			return 1;
		} catch (RuntimeException e5) {
			StringWriter sw = new StringWriter();
			e5.printStackTrace(new PrintWriter(sw));
			ReceitanetLogger.SINGLETON.severo("Ocorreu uma exceção não chechada que vazou.\n" + e5.getMessage() + "\n" + sw);
			msg[codigo] = MensagensReceitanet.getMensagem("controle.erro.erro_interno");
			return 1;
		} catch (Exception e6) {
			StringWriter sw = new StringWriter();
			e6.printStackTrace(new PrintWriter(sw));
			ReceitanetLogger.SINGLETON.severo("Ocorreu uma exceção chechada que vazou.\n" + e6.getMessage() + "\n" + sw);
			msg[codigo] = MensagensReceitanet.getMensagem("controle.erro.erro_interno");
			return 1;
		}
	}

	/**
	 * Verifica se este é um arquivo de certificação aberto na versão de produção, e em havendo,
	 * dispara uma mensagem para o usuário.
	 * @param arquivo O arquivo para ser testado.
	 * @throws MensagemException Aviso para o usuário: <code>msg.erro.arquivo_invalido.versao_desenv</code>.
	 */
	private static void checkProductionVersion(ArquivoTransmissao arquivo) {
		boolean arquivoCertificacao = arquivo.isDesenvolvimento();
		if (MensagensReceitanet.getBooleano("build.producao") && arquivoCertificacao) {
			// It is marked as informative instead of an error.
			throw new MensagemException("msg.erro.arquivo_invalido.versao_desenv").marcarInformativo();
		}
	}
	
	/**
	 * Envia uma declaração.
	 * Equivale a {@link #enviarDeclaracao(Window, File, int, StringBuffer)} com o tipo 1 ou 0.
	 * @param arquivo O arquivo a ser transmitido.
	 * @param mediante_senha Indica se o envio usa o tipo 1 (verdadeiro) ou 0 (falso).
	 * @param mensagem Receberá possíveis mensagens do receitanet.
	 * @return <table border="1">
	 * 		<tr><td>0</td><td>Arquivo enviado com sucesso.</td></tr>
	 * 		<tr><td>1</td><td>Ocorreu algum tipo de falha no envio do arquivo.</td></tr>
	 * 		<tr><td>2</td><td>O recibo do arquivo é válido.</td></tr></table>
	 */
	@Override
	public int enviarDeclaracao(Window parent, File arquivo, boolean mediante_senha, StringBuffer mensagem) {
		// true maps to type 1 and false to type 0.
		return enviarDeclaracao(parent, arquivo, (mediante_senha ? 1 : 0), mensagem);
	}
	
	/**
	 * Verifica a integridade da classe {@link ControleReceitanet}.
	 * Verifica se o arquivo receitanet.dat existe, e verifica se o hash do jar é idêntico ao que está no arquivo.
	 */
	private static boolean checkIntegrity() {
		// With teste_carga set, the jar hash is not checked.
		if(MensagensReceitanet.getBooleano("teste_carga")) {
			return true;
		}
		
		URL url = ControleReceitanet.class.getProtectionDomain().getCodeSource().getLocation();

		// obtém a URI da url atual do jar
		URI u = null;
		File f = null;
		try {
			// Classes loaded over http are not checked.
			if(url.getProtocol().equals("http")) {
				return true;
			}
			// From version 15 on, URL.toURI is called through reflection. Any reflection failure
			// falls back to parsing the URL string.
			if(VersaoJavaInfo.getVersaoAtual() >= 15) {
				Class c= URL.class;
				try {
					Method m = c.getMethod("toURI", (Class [])null);
					u = (URI) m.invoke(url, (Object [])null);
				}
				catch (SecurityException e) {
					u = new URI(url.toString());
				}
				catch (NoSuchMethodException e) {
					u = new URI(url.toString());
				}
				catch (IllegalArgumentException e) {
					u = new URI(url.toString());
				}
				catch (IllegalAccessException e) {
					u = new URI(url.toString());
				}
				catch (InvocationTargetException e) {
					u = new URI(url.toString());
				}
			}
			else {
				u = new URI(url.toString());
			}
			f = new File(u.getPath());
		} catch (URISyntaxException e1) {
			// A URL that is not a valid URI falls back to its raw path.
			f = new File(url.getPath());
		}
		
		// A partir daqui, a classe está rodando a partir de um jar das classes, ou a partir das classes.
		
		// checa se a classe está rodando originado de um diretório
		if(f.isDirectory()) {
			// Running from a class directory skips the check.
			return true;
		}
		
		// verifica se a classe é originada de um pacote
		String jarName = f.getName().toLowerCase();
		if(jarName.endsWith(".jar")) {
			BufferedInputStream idat = null;
			BufferedReader verificador = null;
			try {
				final MessageDigest sha = MessageDigest.getInstance("sha-1");
				idat = new BufferedInputStream(new FileInputStream(f));
	            int data;
				while ((data = idat.read()) != -1) {
					// Every byte is bitwise complemented before hashing, so byte 0x00 is hashed as
					// 0xFF. receitanet.dat must hold the hex of this digest, not the plain SHA-1
					// of the jar.
					sha.update((byte) ~((byte) data));
				}
	            final byte[] resumo = sha.digest();
	            final StringBuffer stringBuffer = new StringBuffer();
	            // Two lowercase hex digits per byte: 0x0A becomes "0a", and 20 bytes give 40
	            // characters.
	            for (int k = 0; k < resumo.length; k++) {
	                String s = Integer.toHexString(resumo[k] & 0xFF);
	                if (s.length() == 1) {
	                    s = "0" + s;
	                }
	                stringBuffer.append(s);
	            }
	            
	            File arquivo = new File(f.getParentFile(),"receitanet.dat");
	            verificador = new BufferedReader(new FileReader(arquivo));
	            // Only the first line of receitanet.dat is read. It is trimmed and compared
	            // ignoring case.
	            String hash = verificador.readLine().trim();
	            return hash.equalsIgnoreCase(stringBuffer.toString());
			}
			catch (NoSuchAlgorithmException e) {
				// Without a SHA-1 provider the check passes.
				return true;
			}
			catch (FileNotFoundException e) {
				// A missing receitanet.dat next to the jar makes the check fail.
				ReceitanetLogger.SINGLETON.informar(e.getMessage());
				return false;
			}
			catch (IOException e) {
				ReceitanetLogger.SINGLETON.informar(e.getMessage());
				return false;
			}
			finally {
				try {
					if(idat != null) {
						idat.close();
					}
				} catch (IOException e) { /* ignorar erro */ }
				try {
					if(verificador != null) {
						verificador.close();
					}
				} catch (IOException e) { /* ignorar erro */ }
			}
		}
		
		// A code source that is neither a directory nor a .jar passes.
		return true;
	}
	
	/**
	 * Envia uma declaração criada com os dados extraídos da estrutura de um mapa.
	 */
	@Override
	public int enviar(Map parametros, boolean assinado, StringBuffer mensagem) {
		try {
			// este método não permite assinatura digital
			if(assinado) {
				// Signing is rejected before libraryCall is set, and it is reported through
				// handleError.
				throw new UnsupportedOperationException ("Este método não permite a assinatura digital de arquivos. Use o método enviarDeclaracao().");
			}
			libraryCall = true;
			ArquivoTransmissao arquivo = new SignedEnvelopeFile(parametros);
			validateFile(arquivo.getArquivo());
			checkAccess(arquivo);

			Window parent = arquivo.getWindow();

			MessageDialogs.getInstance().setOwner(parent);
			return sendSingle(parent, arquivo, assinado, mensagem);
		}
		catch(Throwable error) {
			return handleError(error, mensagem);
		}
	}
	
	private ProgressMonitor getProgressMonitor(Window parent) {
		// The monitor that is created is not stored, so each call made while the field is null
		// gets a new one.
		if(progressMonitor == null) {
			return ProgressMonitor.create(parent);
		}
		else {
			return progressMonitor;
		}
	}

	/**
	 * Envia uma declaração.
	 * @param arquivo
	 * @param mediante_senha O tipo de envio: 1 ou 2 exigem assinatura digital.
	 * @param mensagens
	 * @return
	 */
	@Override
	public int enviarDeclaracao(Window parent, File arquivo, int mediante_senha, StringBuffer mensagens) {
		List msg = new ArrayList();
		ArrayList ret = new ArrayList();
		// Single-file wrapper. The list overload adds one message per file, so index 0 exists.
		int retorno = enviarDeclaracao(parent, Collections.singletonList(arquivo), Collections.singletonList(Integer.valueOf(mediante_senha)), msg, ret);
		if(msg.get(0) != null) {
			mensagens.append((String) msg.get(0));
		}
		return retorno;
	}
	
	private int transmit(Window parent, List transmitir, List mediante_senhas, String[] msg, Integer[]ret) {
		try {
			// The integrity check runs before any file is processed or signed.
			if(!checkIntegrity()) {
				throw new LeituraArquivoException("controle.erro.integridade");
			}
			MessageDialogs.getInstance().setOwner(parent);
			// The counter starts at -1 and is incremented before processing. When a failure
			// happens it holds the index of the file that failed, which becomes the error code.
			int i = -1;
			try {
				Iterator k = transmitir.iterator();
				while (k.hasNext()) {
					ArquivoTransmissao at = (ArquivoTransmissao) k.next();
					i++;
					at.processar();
					// The Java lock is checked again after processing, because processing can
					// change the flag.
					if(at.isBloqueioJava()) {
						throw new ControleException("controle.erro.bloqueio_java");
					}
					int tipo = ((Integer)mediante_senhas.get(i)).intValue();
					// os tipos 1 e 2 exigem assinatura digital
					if(tipo == 1 || tipo == 2) {
						AssinadorReceitaNet assinador = new AssinadorReceitaNet(parent);
						// Type 2 reuses the certificate and password already held, when there are
						// any. Otherwise the signer asks for them.
						if(tipo == 2 && CertificateHolder.getCertificate() != null) {
							CertificateHolder.getCertificate().setReutilizarSenha(true);
							assinador.configurarCertificado(CertificateHolder.getCertificate(), CertificateHolder.getPassword());
						}
						at.sign(assinador);
					}
				}
			}
			catch(ReceitanetException e) { e.setCodigo(i); throw e; }
			catch(Exception e) { throw new CodigoErroException(e,i); }
			Transmitter transmitter = new Transmitter(transmitir, new DefaultConfiguration());
			boolean confirmed;
			// Confirmation is asked only outside production builds, and only when it is not
			// suppressed by the flag or the test setting.
			if(showConfirmation && ! MensagensReceitanet.getBooleano("build.producao") && ! MensagensReceitanet.getBooleano("teste.nao_exibir_mensagens")) {
				// These button labels are set globally in UIManager and stay in effect for later
				// dialogs.
				UIManager.put("OptionPane.yesButtonText", "Sim");
				UIManager.put("OptionPane.noButtonText", "Não");
				int confirmacao = JOptionPane.showConfirmDialog(parent, MensagensReceitanet.formatarMensagem("dialogo.confirmacao.envio", new Object[] {MensagensReceitanet.getMensagem("build.nome")}), "Receitanet", JOptionPane.YES_NO_OPTION);
				confirmed = confirmacao == JOptionPane.YES_OPTION;
			}
			else {
				confirmed = true;
			}
			if(confirmed) {
				if(libraryCall) {
					transmitter.markLibraryCall();
				}
				transmitter.transmit();
				List receipts = transmitter.getReceipts();
				
				for (i = 0; i < transmitir.size(); i++) {
					ReciboGravador recibo = ((ArquivoTransmissao)transmitir.get(i)).getRecibo();
					// A file with no matching receipt entry gets an empty message.
					if(receipts.size() > i) {
						String recibo_status = (String) receipts.get(i);
						// A null status is replaced by a message that depends on whether a receipt
						// was still produced.
						if(recibo_status == null) {
							if(recibo == null) {
								recibo_status = MensagensReceitanet.getMensagem("transmissao.erro.servidor_silencioso");
							}
							else {
								recibo_status = MensagensReceitanet.getMensagem("transmissao.erro.servidor_silencioso_tem_recibo");
							}
						}
						msg[i] = recibo_status;
					}
					else {
						msg[i] = "";
					}
					// Codes per file: 1 means no receipt, 2 means the receipt has a fine, 0 means
					// success.
					if(recibo == null) {
						ret[i] = 1;
					}
					else {
						recibo.salvar();
						if(recibo.isComMulta()) {
							ret[i] = 2;
						}
						else {
							ret[i] = 0;
						}
					}
				}
				
				int retorno = 0;
				
				// Any 1 makes the result 1. Otherwise any 2 makes it 2. Example: [0, 2, 0] gives 2
				// and [2, 1] gives 1.
				for (Integer integer : ret) {
					if(integer == null) continue;
					switch (integer.intValue()) {
					case 1:
						return 1;
					case 2:
						retorno = 2;
					}
				}
				
				return retorno;
			}
			else {
				// A declined confirmation fails the whole batch through handleErrors.
				throw new CancelamentoException("cancelamento.transmissao");
			}
		}
		catch(Throwable error) {
			return handleErrors(error, msg, ret);
		}
	}

	public final int sendSingle(Window parent, ArquivoTransmissao arquivo, boolean assinado, StringBuffer mensagem) {
		int mediante_senha = assinado ? 1 : 0;
		String[] texto = new String[1];
		Integer[] codigos = new Integer[1];
		int retorno = transmit(parent, Collections.singletonList(arquivo), Collections.singletonList(Integer.valueOf(mediante_senha)), texto, codigos);
		if(texto[0] != null) {
			mensagem.append(texto[0]);
		}
		return retorno;
	}

	@Override
	public int enviarDeclaracao(Window parent, List arquivos, List mediante_senhas, List mensagens, List retornos) {
		String[] msg = new String[arquivos.size()];
		Integer[] ret = new Integer[arquivos.size()];
		if(mensagens == null) throw new IllegalArgumentException("O array de mensagens não pode ser nulo.");
		if(retornos == null) throw new IllegalArgumentException("O array de retornos não pode ser nulo.");
		
		// The index is declared outside the try so the catch can charge the failure to the file
		// being opened.
		int i = 0;
		
		try {
			libraryCall = true;
			List transmitir = new ArrayList();
			
			for (i = 0; i < arquivos.size(); i++) {
				ArquivoTransmissao at;
				File f = (File)arquivos.get(i);
				validateFile(f);
				// Backup files are rejected here as well, just as in openFile.
				if (f.getName().toUpperCase().endsWith(".DBK")) {
					throw new MensagemException("msg.erro.arquivo_invalido.copia_seguranca");
				}
				Envelope env = new Envelope();
				try {
					if(env.importar(f)) {
						at = new SignedEnvelopeFile(f, parent);
					}
					else {
						at = new ReceitaFile(f, parent, getProgressMonitor(parent));
					}
					transmitir.add(at);
				} catch (IOException e) {
					throw new ControleException("msg.erro.leitura_arquivo",e);
				}
				checkAccess(at);
			}
			
			MessageDialogs.getInstance().setOwner(parent);
			int retorno = transmit(parent, transmitir, mediante_senhas, msg, ret);
			mensagens.addAll(Arrays.asList(msg));
			retornos.addAll(Arrays.asList(ret));
			return retorno;
		}
		catch(Throwable error) {
			// Every failure is wrapped with the current index. Example: a failure while opening
			// file 2 of 4 gives codes [0, 0, 1, -1].
			handleErrors(new CodigoErroException(error, i), msg, ret);
			mensagens.addAll(Arrays.asList(msg));
			retornos.addAll(Arrays.asList(ret));
			return 1;
		}
	}
}
