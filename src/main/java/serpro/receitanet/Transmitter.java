package serpro.receitanet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe utilizada para realizar transmissão a partir do Java. Transmite os arquivos que
 * foram passados em seu construtor.
 */
public final class Transmitter {

	private LeitorMensagem reader;
	private Connection connection;
	private List files;
	private String localAddress;
	private int localPort;
	private List receipts;
	private boolean libraryCall = false;
	private boolean errorReceived = false;
	private Configuration configuration;

	/**
	 * Contrói um objeto <code>Transmitter</code> pronto para fazer a trasnmissão do arquivo.
	 *
	 * @param arquivo Arquivo a ser transmitido.
	 * @param contexto Contexto de teste escolhido.
	 */
	public Transmitter(ArquivoTransmissao arquivo, ContextoTesteSimples contexto) {
		ReceitanetUtils.verificarNaoNulo(arquivo, "Arquivo não informado");
		ReceitanetUtils.verificarNaoNulo(contexto, "Configuração não informada");
		this.files = Collections.singletonList(arquivo);
		this.receipts = new ArrayList();
		this.configuration = contexto;
	}

	/**
	 * Contrói um objeto <code>Transmitter</code> pronto para fazer a trasnmissão dos arquivos
	 * passados na lista.
	 *
	 * @param arquivos Arquivos a serem enviados para a Receita Federal.
	 * @param configuracao Ambiente de configuração a ser utilizado nesta transmissão.
	 */
	public Transmitter(List arquivos, DefaultConfiguration configuracao) {
		ReceitanetUtils.verificarNaoNulo(arquivos, "Lista de arquivos não informada");
		ReceitanetUtils.verificarNaoNulo(configuracao, "Configuração não informada");
		this.files = arquivos;
		this.receipts = new ArrayList();
		this.configuration = configuracao;
	}

	/**
	 * Método que executa o processo de transmissão. Após a chamada a este método
	 * {@link #getReceipts()} passará a retornar os recibos do envio.
	 *
	 * @see #getReceipts()
	 * @throws ReceitanetException se houver alguma falha durante o processo de transmissão.
	 */
	public final void transmit() {
		// index counts files as they are sent. It is reset to 0 on the first receipt, so later
		// receipts pair with files from the start.
		boolean restart = false;
		int index = -1;
		ProgressMonitor monitor = null;
		try {
			Iterator fileIt = this.files.iterator();
			while (fileIt.hasNext()) {
				ArquivoTransmissao arquivo = (ArquivoTransmissao) fileIt.next();
				++index;
				ProgressDisplay monitorView = WindowProgressDisplay.create(arquivo.getWindow());
				// The file counter is shown only for several files and a real window.
				if (this.files.size() > 1 && monitorView instanceof WindowProgressDisplay) {
					((WindowProgressDisplay) monitorView).setFileProgress(index + 1, this.files.size());
				}
				monitor = ProgressMonitor.createWithView(arquivo.getWindow(), monitorView);
				monitor.start();
				arquivo.prepare();
				String servidor = arquivo.getServidor();
				int porta = arquivo.getPorta();
				// One connection and one reader serve every file. Both are opened only for the
				// first file.
				if (this.connection == null) {
					try {
						if (servidor == null) {
							throw new ErroControle("transmissao.erro.ambiente_inexistente",
									new String[] { MensagensReceitanet.getMensagem("build.nome") }, null);
						}
						this.connection = Connection.connect(servidor, porta, this.configuration);
					} catch (IOException e) {
						throw new ErroArquivoMensagem("transmissao.erro.conexao", e);
					}
				}
				this.localAddress = this.connection.getLocalAddress();
				this.localPort = this.connection.getLocalPort();
				if (this.reader == null) {
					this.reader = new LeitorMensagem(this.connection);
				}
				checkCancelled(monitor);
				monitorView.setConnected();
				// Tells the server how many files still follow. With 3 files this is 2, then 1,
				// then 0.
				int pendingFiles = this.files.size() - index - 1;
				PgdMessage pgd = new PgdMessage(this.configuration, this.connection, this.localAddress, this.localPort, arquivo, this.libraryCall, pendingFiles);
				pgd.execute();
				// Validation data and then its key are sent separately only when the message did
				// not already carry them.
				if (!pgd.isValidationDataIncluded()) {
					this.sendChunk(pgd.getValidationData());
					this.sendChunk(pgd.getValidationKey());
				}
				if (arquivo.hasSignature()) {
					AssinaturaDigital[] assinaturas = arquivo.getSignatures();
					for (int i = 0; i < assinaturas.length; ++i) {
						AssinaturaDigital assinatura = assinaturas[i];
						SignatureRequest req = new SignatureRequest(this.connection, assinatura);
						req.execute();
					}
				}
				boolean failedFileResume = false;
				int total = 0;
				while (true) {
					checkCancelled(monitor);
					monitorView.setWaitingResponse();
					Request req = this.reader.lerMensagem();
					monitorView.setConnected();
					checkCancelled(monitor);
					// The server may ask for a resume more than once. Only the outcome of the
					// latest attempt is checked when the PlainMessage arrives.
					if (req instanceof StartPositionMessage) {
						failedFileResume = false;
						if (!this.handleResume(arquivo, req, monitor)) {
							failedFileResume = true;
						}
						continue;
					}
					// A FileMessage ends the whole transmission, and remaining files are not sent.
					// A required one becomes an error, otherwise transmit returns normally.
					if (req instanceof FileMessage) {
						this.errorReceived = true;
						FileMessage fileMsg = (FileMessage) req;
						this.receipts.add(fileMsg.getMessageText());
						fileMsg.saveFile(arquivo);
						if (fileMsg.isRequired()) {
							throw new ErroMensagem(fileMsg.getMessageText()).marcarSevero()
							.comDetalhe("O código de erro informado pelo servidor do Receitanet é " + fileMsg.getErrorCode() + ".");
						} else {
							return;
						}
					} else if (req instanceof PlainMessage) {
						if (monitor != null) {
							monitor.close();
						}
						if (failedFileResume) {
							throw new ErroControle("controle.erro.transmissao");
						} else {
							break;
						}
					} else if (req instanceof DataRequest) {
						return;
					}
					else if (req instanceof ReceiptMessage) {
						// null is stored for a receipt without text, so list positions still match
						// file positions.
						if (!restart) {
							index = 0;
							restart = true;
						}
						ArquivoTransmissao receiptFile = (ArquivoTransmissao) this.files.get(index++);
						ReceiptMessage receipt = (ReceiptMessage) req;
						if (receipt.isTextPresent()) {
							this.receipts.add(receipt.getText());
						} else {
							this.receipts.add(null);
						}
						receipt.buildReceiptWriter(receiptFile);
						// The total is fixed by the first receipt that reports more remaining.
						// Example: remaining 4 gives total 5 and progress 1, displayed as 2/5. A
						// receipt with 0 remaining ends transmit.
						if (receipt.getRemainingReceipts() > 0) {
							if (total == 0) {
								total = receipt.getRemainingReceipts() + 1;
								monitor.setMaximo(total);
							}
							int progresso = total - receipt.getRemainingReceipts();
							monitorView.setReceiptProgress(progresso + 1, total);
							monitor.setProgresso(progresso);
						} else {
							return;
						}
					}
				}
			}  
		} catch (IOException e) {
			// index is passed on as the error code, giving the position of the file being handled
			// when the failure occurred.
			throw new ErroControle("controle.erro.transmissao", e, index);
		} catch (ErroGenerico x) {
			Logger.getLogger("serpro.receitanet").severe("Erro no protocolo, pacote inválido recebido." + x.getMessage());
			throw new ErroControle("controle.erro.transmissao", x, index);
		} catch (NoClassDefFoundError e) {
			ReceitanetLogger.SINGLETON.registrar(Level.SEVERE, "Protocolo.comunicar()", e);
			throw new LeituraArquivoException("controle.erro.integridade");
		} catch (ReceitanetException rex) {
			rex.setCodigo(index);
			throw rex;
		} catch (Exception e) {
			throw new CodigoErroException(e, index);
		} finally {
			// Runs on every exit, including the normal returns inside the loop, so the shared
			// connection is always closed.
			try {
				if (monitor != null)
					monitor.close();
	
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (IOException e) {
				Logger.getLogger("serpro.receitanet").info("Erro ao fechar conexão:" + e.getMessage());
			}
		}
	}

	/**
	 * Método que verifica se a transmissão foi cancelada.
	 *
	 * @param monitor Monitor.
	 */
	private static void checkCancelled(ProgressMonitor monitor) {
		// monitor must not be null.
		if (monitor.foiCancelado()) {
			throw new CancelamentoException("cancelamento.transmissao");
		}
	}

	/**
	 * Retorna a lista dos recibos recebidos do servidor após uma transmissão.
	 *
	 * @return Recibos gerados pela transmissão.
	 */
	public final List getReceipts() {
		return this.receipts;
	}

	/**
	 * Retorna sucesso se conseguiu continuar envio de arquivo.
	 *
	 * @param arquivo Arquivo a ser enviado para a Receita Federal.
	 * @param req Requisição.
	 * @param monitor Monitor.
	 * @return Sucesso se conseguiu continuar envio de arquivo.
	 * @see Connection
	 */
	private boolean handleResume(ArquivoTransmissao arquivo, Request req, ProgressMonitor monitor) throws IOException {
		// The maximum is the full file size, so the progress bar resumes at the server's offset
		// instead of at zero.
		monitor.setMaximo(arquivo.getSize());
		StartPositionMessage inicio = (StartPositionMessage) req;
		InputStream stream = arquivo.openInputStream();
		try {
			return this.sendStream(monitor, stream, inicio.getStartPosition());
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				;
			}
		}
	}

	/**
	 * Envia para o Servidor o conteúdo de uma stream a partir de uma determinada posição,
	 * em pacotes de até 32768 bytes. Para informação mais detalhada, vide {@link Connection}.
	 *
	 * @param monitor Monitor de progresso no qual devem ser postadas as atualizações.
	 * @param stream Stream de entrada com os dados a enviar.
	 * @param offset Posição inicial dentro desta stream.
	 * @return <code>true</code> se todo o conteúdo foi enviado, <code>false</code> se o servidor cancelou o envio.
	 * @throws LeituraArquivoException Caso não seja possível avançar a stream até a posição informada.
	 */
	private boolean sendStream(ProgressMonitor monitor, InputStream stream, long offset) throws IOException {
		// skip must consume exactly offset bytes. A short skip would send data from the wrong
		// position, so it is fatal instead.
		if (offset != stream.skip(offset)) {
			throw new LeituraArquivoException("erro.fatal.retomada");
		}
		byte[] dados = new byte[32768];
		long progresso = offset;
		try {
			PacoteSaida pacote = new PacoteSaida(this.connection);
			int lidos;
			while ((lidos = stream.read(dados)) != -1) {
				byte[] amostra;
				// Progress is posted before the chunk is sent, so it trails by one chunk.
				monitor.setProgresso(progresso);
				// A full buffer is sent as is. A shorter read is copied, so the packet length
				// equals the bytes actually read.
				if (lidos == 32768) {
					amostra = dados;
				} else {
					amostra = new byte[lidos];
					System.arraycopy(dados, 0, amostra, 0, lidos);
				}
				pacote.enviarPacote(amostra);
				progresso += amostra.length;
				if (monitor.foiCancelado()) {
					this.connection.close();
					throw new CancelamentoException("cancelamento.transmissao");
				}
				// Data arriving from the server during upload means it stopped the transfer. The
				// caller then waits for its next message.
				if (this.connection.hasPendingData()) {
					Logger.getLogger("serpro.receitanet").info("Servidor cancelou envio");
					return false;
				}
			}
		} finally {
			// The stream is closed here and again by handleResume. The second close ignores
			// errors.
			stream.close();
		}
		return true;
	}

	/**
	 * Método que envia dados para o servidor. É utilizado para enviar os dados para a
	 * revalidação do aplicativo.
	 *
	 * @param dados Bytes a serem enviados para o Servidor ReceitaNet.
	 */
	private void sendChunk(byte[] dados) throws IOException {
		// Sent from offset 0 with no visible progress. Whether the server cut it short is not
		// checked.
		this.sendStream(NullProgressMonitor.getInstance(), new ByteArrayInputStream(dados), 0);
	}

	/**
	 * Marca a transmissão como pedida por um programa que chama a biblioteca, e não pela janela do Receitanet.
	 */
	public final void markLibraryCall() {
		this.libraryCall = true;
	}
}
