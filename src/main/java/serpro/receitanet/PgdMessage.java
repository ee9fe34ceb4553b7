/*
 * Builds and sends the outgoing request with code 0x40 that describes a file about to be
 * transmitted. The constructor copies metadata from ArquivoTransmissao, the connection and the
 * configuration into fields, checking the ranges of values that go into narrow fixed-width fields.
 * execute then writes those fields, any extra attributes and, when the builder has room, the
 * validation data into messageBuilder and sends the result. isValidationDataIncluded reports after
 * execute whether that data went inline or only its lengths were sent.
 */
package serpro.receitanet;

import java.util.Iterator;
import java.util.Map;

public final class PgdMessage extends Request {

	private int fileTypeCode;
	private int signatureCount;
	private int competence;
	private int rectifier;
	private int competenceYear;
	private int declarationId;
	private int pgdVersion;
	private int remainingFiles;
	private int localPort;

	private long fileSize;
	private long transmissionSize;
	private long signedSize;

	private String taxpayerId;
	private String taxpayerIdType;
	private String stateCode;
	private String pendingCriticism;
	private String fiscalYear;
	private String pgdYear;
	private String localIp;
	private String macAddress;
	private String origin;
	private String pgdVersionText;

	private byte[] validationDataBytes;
	private byte[] validationKey;
	private byte[] fileHash;
	private byte[] transmissionHash;
	private byte[] spedHash;

	private boolean developmentVersion;
	private boolean validationDataIncluded;

	private Map extras;

	private Configuration configuration;

	private static final String CRITICA_PENDENTE = "CRIT_PEND";
	private static final String SUBICONE_CRITICA_PENDENTE = "CRITICA_VALIDADOR";
	private static final long VALOR_SUBICONE_CRITICA_PENDENTE = 6L;
	private static final String DADOS_VALIDACAO_LENGTH = "TAM_DADOS_VAL";
	private static final String ID_DECLARACAO = "ID_DEC";
	private static final String ID_ARQUIVO = "TP_ARQ";
	private static final String HASH_ARQUIVO = "HASH_ARQ";
	private static final String HASH_TRANSMISSAO = "HASH_TRANS";
	private static final String HASH_SPED = "HASH_SPED";
	private static final String TAXPAYER_ID = "NI";
	private static final String TAXPAYER_ID_TYPE = "TP_NI";
	private static final String SIGNATURE_COUNT = "NUM_ASS";
	private static final String COMPETENCE = "P_COMP";
	private static final String RECTIFIER = "RET";
	private static final String PGD_VERSION = "VERSAO_PGD";
	private static final String PGD_VERSION_TEXT = "VERSAO_PGDTEXTO";

	/**
	 * Optional values the file leaves null keep the field defaults, 0 for numbers and null for
	 * strings and arrays, and execute sends them as they are.
	 */
	public PgdMessage(final Configuration configuration,
			final Connection connection, final String localIp, final int port,
			final ArquivoTransmissao arquivo, final boolean chamadaBiblioteca,
			final int arquivosRestantes) {

		super(connection);
		// The origin is the configured prefix, then '4' for a library call or '2' otherwise, then
		// a one-character installation code; a code of any other length becomes a single space so
		// that part always takes one character. Example: prefix 'RN', a library call and code 'W'
		// give 'RN4W'.
		String origem = MensagensReceitanet
				.getMensagem("receitanet.origem.instalacao");
		if (origem.length() != 1) {
			origem = " ";
		}
		this.origin = MensagensReceitanet.getMensagem("receitanet.origem")
				+ (chamadaBiblioteca ? "4" : "2") + origem;
		this.localIp = configuration.resolveLocalIp(localIp);
		this.localPort = configuration.resolvePort(port);
		this.macAddress = connection.getMacAddress();

		final Integer tipoArquivo = arquivo.getCodigoTipoArquivo();
		if (tipoArquivo != null)
			this.fileTypeCode = tipoArquivo.intValue();

		final Integer competencia = arquivo.getPeriodoCompetencia();
		if (competencia != null)
			this.competence = competencia.intValue();

		final Integer ano = arquivo.getAnoCompetencia();
		if (ano != null)
			this.competenceYear = ano.intValue();

		final String criticaPendente = arquivo.getCriticaPendente();
		if (criticaPendente != null)
			this.pendingCriticism = criticaPendente;

		final byte[] dadosValidacao = arquivo.getDadosValidacao();
		if (dadosValidacao != null)
			this.validationDataBytes = dadosValidacao;

		final byte[] chaveValidacao = arquivo.getChaveDadosValidacao();
		if (chaveValidacao != null)
			this.validationKey = chaveValidacao;

		final String exercicioPgd = arquivo.getExercicioPGD();
		if (exercicioPgd != null)
			this.pgdYear = exercicioPgd;

		final String exercicio = arquivo.getExercicioArquivo();
		if (exercicio != null)
			this.fiscalYear = exercicio;

		final byte[] hashArquivo = arquivo.getHash();
		if (hashArquivo != null)
			this.fileHash = hashArquivo;

		this.spedHash = arquivo.getHashSped();

		final String numeroIdent = arquivo.getNI();
		final TipoIdentificacao tipoIdentificacao = arquivo.getTipoIdentificacao();

		// The number and its type are used only together; with either missing, both fields stay
		// null.
		if (numeroIdent != null && tipoIdentificacao != null) {
			// Adiciono ZEROS no inicio do numero de identificacao
			this.taxpayerId = tipoIdentificacao.preencherZeros(numeroIdent);
			this.taxpayerIdType = tipoIdentificacao.getNome();
		}

		final int signatures = arquivo.getSignatureCount();
		// The count is sent in a one-byte field, so only 0 to 255 are accepted.
		if (signatures < 0 || signatures > 255)
			throw new IllegalArgumentException(
					"Número de assinaturas inválido: " + signatures);

		this.signatureCount = signatures;

		this.rectifier = arquivo.getRetificadora();

		final Long tamanhoAssinadoValor = arquivo.getTamanhoAssinado();
		if (tamanhoAssinadoValor != null)
			this.signedSize = tamanhoAssinadoValor.longValue();

		final String estado = arquivo.getUF();
		if (estado != null)
			this.stateCode = estado;

		this.developmentVersion = arquivo.isDesenvolvimento();

		final Integer versaoValor = arquivo.getVersaoPGDAtual();
		// A missing version is sent as 0; the two-byte field limits it to 0..65535.
		final int versaoPgd = (versaoValor == null) ? 0 : versaoValor.intValue();
		if ((versaoPgd < 0) || (versaoPgd > 65535)) {
			throw new IllegalArgumentException("Versão de PGD inválida.");
		}
		pgdVersion = versaoPgd;

		// -1 marks a file without a declaration id, which leaves 0; other values are narrowed to
		// int for the four-byte field.
		if (arquivo.getIdDeclaracao() != -1) {
			this.declarationId = (int) arquivo.getIdDeclaracao();
		}

		this.transmissionHash = arquivo.getHashMd5();

		this.fileSize = arquivo.getSize();
		this.transmissionSize = arquivo.getTotalSize();

		this.extras = arquivo.getAttributes();

		// A negative count is clamped to 0 before it is sent.
		if (arquivosRestantes < 0) {
			this.remainingFiles = 0;
		} else {
			this.remainingFiles = arquivosRestantes;
		}

		this.pgdVersionText = arquivo.getVersaoPGDTexto();

		// configuration is required and is kept for execute, which reads its environment and test
		// settings.
		ReceitanetUtils.verificarNaoNulo(configuration,
				"Configuração não foi informada para a mensagem");

		this.configuration = configuration;
	}

	final byte[] getValidationData() {
		return this.validationDataBytes;
	}

	final byte[] getValidationKey() {
		return this.validationKey;
	}

	/**
	 * The last argument of addLong is the field width in bytes, matching the range checks made in
	 * the constructor.
	 */
	@Override
	public final void execute() {
		messageBuilder.setCode((byte) 0x40);
		messageBuilder.addLong("A_COMP", competenceYear, 4);
		messageBuilder.addLong(ID_ARQUIVO, fileTypeCode, 4);
		messageBuilder.addLong(ID_DECLARACAO, declarationId, 4);
		messageBuilder.addField(CRITICA_PENDENTE, pendingCriticism);
		messageBuilder.addField("EXERCICIO", fiscalYear);
		messageBuilder.addField("EXERCICIO_PGD", pgdYear);
		messageBuilder.addField(HASH_ARQUIVO, fileHash);
		messageBuilder.addField(HASH_TRANSMISSAO, transmissionHash);
		messageBuilder.addField(HASH_SPED, spedHash);
		messageBuilder.addField(TAXPAYER_ID, taxpayerId);
		messageBuilder.addField(TAXPAYER_ID_TYPE, taxpayerIdType);
		messageBuilder.addLong(SIGNATURE_COUNT, signatureCount, 1);
		messageBuilder.addLong(COMPETENCE, competence, 4);
		messageBuilder.addLong(RECTIFIER, rectifier, 1);
		messageBuilder.addLong("TAM_ARQ", fileSize, 8);
		messageBuilder.addLong("TAM_ASSINADO", signedSize, 8);
		messageBuilder.addLong("TAM_TRANS", transmissionSize, 8);
		messageBuilder.addField("UF", stateCode);
		messageBuilder.addBoolean("VRS_DES_PA", developmentVersion);
		messageBuilder.addLong(PGD_VERSION, pgdVersion, 2);
		messageBuilder.addField(PGD_VERSION_TEXT, pgdVersionText);
		messageBuilder.addLong(SUBICONE_CRITICA_PENDENTE, VALOR_SUBICONE_CRITICA_PENDENTE, 1);
		messageBuilder.addField("IP_LOC", localIp);
		messageBuilder.addLong("PORTA", localPort, 4);
		// The MAC address is sent only when the connection returned one.
		if (macAddress != null) {
			messageBuilder.addField("MAC_ADDRESS", macAddress);
		}
		
		messageBuilder.addField("VERSAO_JAVA", VersaoJavaInfo.getDescricaoJava());
		messageBuilder.addField("ORIGEM", origin);
		messageBuilder.addField("SO", System.getProperty("os.name"));
		messageBuilder.addField("CLIENTE",
				MensagensReceitanet.getMensagem("receitanet.versao"));


		// Each extra attribute becomes a field named with a '$' prefix, with key and value
		// converted by toString; for example key 'lote' with value 3 is sent as '$lote' = '3'.
		for (Iterator iterator = extras.entrySet().iterator(); iterator
				.hasNext();) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			messageBuilder.addField("$" + entry.getKey().toString(),
					entry.getValue().toString());
		}

		// Outside production two test fields are added; teste_receitanet packs two flags, '0' when
		// the validator is disabled or the signature is not required and '1' otherwise, so a
		// disabled validator with a required signature gives '01'.
		if (!configuration.getEnvironment().isProducao()) {
			ConfiguracaoTeste configuracaoTeste = configuration.getTestConfig();
			messageBuilder.addField("teste_receitanet",
					(configuracaoTeste.isValidadorDesativado() ? "0" : "1")
							+ (configuracaoTeste.isAssinaturaDesobrigada() ? "0"
									: "1"));
			messageBuilder.addField("teste_validador",
					configuration.getTestConfig().getTesteValidador());
		}

		// The mark lets the validation block be undone: data, key and zero lengths are added, and
		// if the builder then reports it is full the block is rolled back to the mark and replaced
		// by the real lengths alone, with validationDataIncluded recording that the bytes were
		// left out.
		messageBuilder.setMark();
		messageBuilder.addField("DADOS_VAL", validationDataBytes);
		messageBuilder.addField("DADOS_VAL_CHAVE", validationKey);
		messageBuilder.addLong(DADOS_VALIDACAO_LENGTH, 0L, 4);
		messageBuilder.addLong("TAM_DADOS_VAL_CHAVE", 0L, 4);
		if (messageBuilder.isFull()) {
			validationDataIncluded = false;
			messageBuilder.rollback();
			// This path reads the array lengths, so it needs both validation arrays to be present.
			messageBuilder.addLong(DADOS_VALIDACAO_LENGTH,
					validationDataBytes.length, 4);
			messageBuilder.addLong("TAM_DADOS_VAL_CHAVE", validationKey.length, 4);
		} else {
			validationDataIncluded = true;
		}
		// Added after the rollback point, so the remaining count is sent in both cases.
		messageBuilder.addLong("arquivos_restantes", remainingFiles, 4);
		send(messageBuilder.build());
	}

	final boolean isValidationDataIncluded() {
		return this.validationDataIncluded;
	}
}
