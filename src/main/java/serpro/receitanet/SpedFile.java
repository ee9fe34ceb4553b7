/*
 * Wraps a declaration file on disk, described by a map of parameters, for transmission: the
 * constructor copies and checks that map, and most accessors then read one key from the copy.
 * executarProcessamento opens the file and loads the embedded signatures from the start and end
 * offsets in the map. It links each signature to the one before it, verifies them, and then checks
 * the declared file hash. That hash is matched against a signature digest of the same algorithm,
 * or else against a hash computed over the unsigned content. getAttributes exposes only the extra
 * string entries whose keys start with "ext_". Several identification getters return null or a
 * fixed value, and getSistema and getNome always throw.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoLerAssinatura;

import serpro.receitanet.util.PrefixInputStream;

/**
 * Representa um arquivo do SPED para transmissão.
 */
public final class SpedFile extends ArquivoTransmissao {

    /**
     * Filled only by loadSignatures during executarProcessamento, so it stays empty until
     * processing has run.
     */
    private List signatures;
    /**
     * Private copy of the constructor's parameters; long[] and byte[] values are cloned, so later
     * writes by the caller into those arrays do not reach this object.
     */
    private Map attributes;

    /**
     * The copied map and ReceitanetSPED.MAPA_VALIDACAO_TIPOS go to verificarParametros before any
     * cast below. Construction then fails if the "arquivo" entry is not an existing regular file.
     * It also fails if the declared signature count differs from the length of either offset
     * array; for example, a count of 2 with three start offsets throws FalhaException.
     */
    public SpedFile(final Map parameters) {
        signatures = new ArrayList();

        // putAll gives a shallow copy first; the loop then replaces only the array values with
        // fresh copies, while all other values stay shared with the caller.
        final Map mapCopy = new HashMap();
        mapCopy.putAll(parameters);

        for (final Iterator iterator = parameters.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) iterator.next();

            if (entry.getValue() instanceof long[]) {
                final long[] arrayOriginal = (long[]) entry.getValue();
                final long[] arrayCopy = new long[arrayOriginal.length];
                System.arraycopy(arrayOriginal, 0, arrayCopy, 0, arrayOriginal.length);
                mapCopy.put(entry.getKey(), arrayCopy);
            } else if (entry.getValue() instanceof byte[]) {
                final byte[] arrayOriginal = (byte[]) entry.getValue();
                final byte[] arrayCopy = new byte[arrayOriginal.length];
                System.arraycopy(arrayOriginal, 0, arrayCopy, 0, arrayOriginal.length);
                mapCopy.put(entry.getKey(), arrayCopy);
            }
        }

        attributes = mapCopy;

        // Runs before getArquivo and the casts below, all of which read from attributes rather
        // than from parameters.
        verificarParametros(attributes, ReceitanetSPED.MAPA_VALIDACAO_TIPOS);

        if (!getArquivo().exists() || !getArquivo().isFile()) {
            throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente");
        }

        final int quantidadeInicioAssinatura = ((long[]) attributes.get("listaPosicoesInicioAssinaturas")).length;
        final int quantidadeFimAssinatura = ((long[]) attributes.get("listaPosicoesFimAssinaturas")).length;

        // getSignatureCount unboxes the declared count, so both offset arrays must have exactly
        // that many entries.
        if (getSignatureCount() != quantidadeInicioAssinatura || getSignatureCount() != quantidadeFimAssinatura) {
            throw new FalhaException("erro.acionamento")
                    .comDetalhe("Quantidade de assinaturas \u00e9 incompat\u00edvel com a lista de assinaturas.")
                    .registrar();
        }
    }

    /**
     * Each call opens a new buffered stream over the whole file, and the caller is responsible for
     * closing it. A file removed after construction surfaces here as LeituraArquivoException.
     */
    @Override
    public final InputStream openInputStream() {
        try {
            return new BufferedInputStream(new FileInputStream(getArquivo()));
        } catch (FileNotFoundException e) {
            throw new LeituraArquivoException("erro.arquivo_apagado", e);
        }
    }
    
    @Override
    public final AssinaturaDigital[] getSignatures() {
        // Copies the list into a new array, so callers cannot change the internal list; the array
        // is empty before executarProcessamento.
        return (AssinaturaDigital[]) signatures
                .toArray(new AssinaturaDigital[signatures.size()]);
    }

    @Override
    public final int getSignatureCount() {
        // The declared count, not the size of the signatures list, drives the constructor check
        // and the verification loop.
        return (Integer) attributes.get("quantidadeAssinaturas");
    }

    @Override
    public final boolean hasSignature() {
        // Returns true whatever the declared count is, so callers that combine isCertificavel with
        // !hasSignature, as LoadAction does, never offer signing for this file.
        return true;
    }

    /**
     * Has two phases: signature verification through a read-only RandomAccessFile, then comparison
     * of the declared hash. The finally block closes the file even when verification throws, and a
     * failed close is only logged at INFO level.
     */
    @Override
    public final void executarProcessamento() {

        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(getArquivo(), "r");
            verifySignatures(file);
        } catch (final FileNotFoundException e) {
            // A file removed between construction and this call gets the same message the
            // constructor uses for a missing file.
            throw new MensagemException("msg.erro.arquivo_invalido.arquivo_inexistente");
        } catch (final IOException e) {
            throw new FileReadErrorException(e).registrar();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (final IOException exc) {
                    ReceitanetLogger.SINGLETON.registrar(Level.INFO, "Um arquivo n\u00e3o p\u00f4de ser fechado.", exc);
                }
            }
        }

        // The declared hash length picks the algorithm: 16 bytes means MD5, 20 SHA-1, 32 SHA-256,
        // 48 SHA-384 and 64 SHA-512. Any other length, an empty array included, is rejected as
        // invalid hashing.
        final byte[] hashDeclarado = (byte[]) attributes.get("hashArquivo");

        final Hash algoritmoHash;
        switch (hashDeclarado.length) {
            case 16 :
                algoritmoHash = Hash.MD5;
                break;
            case 20 :
                algoritmoHash = Hash.SHA1;
                break;
            case 32 :
                algoritmoHash = Hash.SHA256;
                break;
            case 48 :
                algoritmoHash = Hash.SHA384;
                break;
            case 64 :
                algoritmoHash = Hash.SHA512;
                break;
            default :
                throw new MensagemException("msg.erro.arquivo_invalido.hashing_invalido");
        }

        // procurar um digest das assinaturas que esteja com o algoritmo

        byte[] digest = null;
        // Takes the digest of the first non-null signature whose algorithm is the same constant
        // and whose digest is set, which avoids a second full read of the file.
        for (final AssinaturaDigital assinatura : getSignatures()) {
            if (assinatura != null) {
                if (algoritmoHash == assinatura.getAlgoritmo()) {
                    if (assinatura.getDigest() != null) {
                        digest = assinatura.getDigest();
                        break;
                    }
                }
            }
        }

        // se não encontrar calcular o hash total e verificar
        if (digest == null) {
            // Reached only when no signature supplied a matching digest, for example with zero
            // signatures or with signatures that all use a different algorithm.
            digest = computeHash(algoritmoHash);
        }

        // Compares byte by byte; any mismatch, including a different length, marks the file as
        // corrupted.
        if (!Arrays.equals(hashDeclarado, digest)) {
            throw new MensagemException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
    }

    /**
     * Verifica as assinaturas digitais, caso haja alguma.
     */
    private void verifySignatures(final RandomAccessFile file)
            throws IOException {
        final int quantidadeAssinaturas = getSignatureCount();
        final long[] posInicioAssinaturas = (long[]) attributes.get("listaPosicoesInicioAssinaturas");
        final long[] posFimAssinaturas = (long[]) attributes.get("listaPosicoesFimAssinaturas");
        // tamanhoArquivoSemAssinatura is the prefix length later passed to each signature's
        // verificar.
        final long tamanhoArquivoSemAssinatura = ((Long) attributes.get("tamanhoArquivoSemAssinatura")).longValue();

        // When signatures are declared, the file must be longer than the unsigned length. For
        // example, 2 signatures with tamanhoArquivoSemAssinatura 1000 and a 1000-byte file are
        // rejected as corrupted.
        if (quantidadeAssinaturas > 0) {
            if (getTamanhoAssinado() == getArquivo().length()) {
                throw new MensagemException(
                        "msg.erro.arquivo_invalido.arquivo_corrompido").registrar()
                        .comDetalhe("O arquivo possui " + quantidadeAssinaturas
                                + " assinaturas, mas o tamanho do arquivo \u00e9 "
                                + "igual ao tamanho do arquivo sem assinaturas: "
                                + getTamanhoAssinado());
            }
        }

        // Reads all signatures while the RandomAccessFile is still open; the verification loop
        // below works from the File instead.
        loadSignatures(quantidadeAssinaturas, posInicioAssinaturas,
                posFimAssinaturas, file);

        file.close();

        // Varredura da assinaturas para verificar se estas estão corrompidas ou
        // nao.
        final AssinaturaDigital[] assinaturas = getSignatures();
        // Iterates over the declared count, and each signature gets its own progress monitor over
        // the "janela" window, closed in the finally block.
        for (int indice = 0; indice < quantidadeAssinaturas; indice++) {
            ProgressMonitor monitor = null;
            try {
                monitor = ProgressMonitor.create((Window) attributes
                        .get("janela"));
                String title = null;
                if (AssinaturaDigital
                        .todosMesmoAlgoritmo(assinaturas)) {
                    title = "Verificando as assinaturas digitais.";
                } else {
                    final String ordinal;
                    switch (indice) {
                        case 0 :
                            ordinal = "primeira";
                            break;
                        case 1 :
                            ordinal = "segunda";
                            break;
                        default :
                            ordinal = (indice + 1) + "a.";
                    }
                    title = "Verificando " + ordinal + " assinatura";
                }
                monitor.setTitle(title);
                monitor.setMessage("Verificando...");
                // The first signature that fails verification against the file and the unsigned
                // length aborts the loop with a corrupted-file error.
                if (!assinaturas[indice].verificar(getArquivo(),
                        tamanhoArquivoSemAssinatura, monitor)) {
                    throw new MensagemException(
                            "msg.erro.arquivo_invalido.arquivo_corrompido");
                }
            } finally {
                monitor.close();
            }
        }
    }

    /**
     * Lê as assinaturas do arquivo nas posições indicadas e as encadeia.
     */
    private void loadSignatures(final int totalSignatures,
            final long[] posicoesInicio, final long[] posicoesFim,
            final RandomAccessFile dados) {
        // Builds each AssinaturaDigital from the shared RandomAccessFile at its start and end
        // offsets, and links every entry after the first to its predecessor through setAnterior,
        // forming a chain in list order.
        try {
            // Garantir que as assinaturas estão vazias.
            signatures.clear();
            // Reads exactly totalSignatures entries; the constructor has already checked that both
            // offset arrays have that length.
            for (int i = 0; i < totalSignatures; i++) {
                signatures.add(new AssinaturaDigital(dados, posicoesInicio[i],
                        posicoesFim[i]));
                if (i > 0) {
                    ((AssinaturaDigital) signatures.get(i))
                            .setAnterior((AssinaturaDigital) signatures
                                    .get(i - 1));
                }
            }

        } catch (final ErroAoLerAssinatura e) {
            // Clearing on failure keeps a partly read chain from being visible through
            // getSignatures.
            signatures.clear();
            throw new MensagemException(
                    "msg.erro.arquivo_invalido.arquivo_corrompido", e).registrar();
        }
    }

    @Override
    public final long getTotalSize() {
        // Returns the full on-disk length with the signatures included, not
        // tamanhoArquivoSemAssinatura; getSize does the same.
        return getArquivo().length();
    }
    
    @Override
    public final long getSize() {
    	return getArquivo().length();
    }

    @Override
    public final long getControlNumber() {
        // Returns -1 for every instance, and LoadAction formats whatever this returns for display.
        return -1;
    }

    /**
     * @return Retorna o hashMd5 do arquivo.
     */
    @Override
    public final byte[] getHash() {
        // Delegates to the inherited getHashMd5; the digest checked in executarProcessamento comes
        // from getHashSped instead.
        return getHashMd5();
    }

    /**
     * @return Returns the arquivo.
     */
    @Override
    public final File getArquivo() {
        return (File) attributes.get("arquivo");
    }

    @Override
    public final String getSistema() {
        // Always throws UnsupportedOperationException instead of returning a value.
        throw new UnsupportedOperationException(
                "Arquivos do SPED n\u00e3o t\u00eam identificador do sistema.");
    }

    @Override
    public final String getSistemaDNF() {
        return null;
    }

    public final boolean isAlternativeFormat() {
        return false;
    }

    @Override
    public final String getNome() {
        // Always throws; LoadAction catches this exception and shows an empty name.
        throw new UnsupportedOperationException(
                "Arquivos do SPED n\u00e3o t\u00eam nome declarado.");
    }

    @Override
    public final TipoIdentificacao getTipoIdentificacao() {
        // Converts the abbreviation stored under "tipoNI" through TipoIdentificacao.ofSigla.
        final String sigla = (String) attributes.get("tipoNI");
        return TipoIdentificacao.ofSigla(sigla);
    }

    @Override
    public final String getNI() {
        return (String) attributes.get("NI");
    }

    /**
     * Does nothing for this file type; hasSignature always reports true.
     */
    @Override
    public final void sign(final AssinadorReceitaNet observer) {
        /* empty */
    }

    @Override
    public final boolean isDesenvolvimento() {
        return ((Boolean) attributes.get("versaoDesenvolvimento")).booleanValue();
    }

    @Override
    public final Integer getCodigoTipoArquivo() {
        return (Integer) attributes.get("idArquivo");
    }

    @Override
    public final Integer getPeriodoCompetencia() {
        return (Integer) attributes.get("periodoCompetencia");
    }

    @Override
    public final Integer getAnoCompetencia() {
        return (Integer) attributes.get("anoCompetencia");
    }

    @Override
    public final String getCriticaPendente() {
        return (String) attributes.get("criticaPendenciaUpload");
    }

    @Override
    public final byte[] getDadosValidacao() {
        return (byte[]) attributes.get("dadosValidador");
    }

    @Override
    public final byte[] getChaveDadosValidacao() {
        return (byte[]) attributes.get("dadosValidadorChave");
    }

    @Override
    public final String getExercicioPGD() {
        return null;
    }

    @Override
    public final int getRetificadora() {
        final Integer rectifier = (Integer) attributes.get("retificador");
        return rectifier.intValue();
    }

    @Override
    public final byte[] getHashSped() {
        return (byte[]) attributes.get("hashArquivo");
    }

    @Override
    public final Long getTamanhoAssinado() {
        // Returns the unsigned-content length, which computeHash uses both as the stream length
        // argument and as the progress maximum.
        return (Long) attributes.get("tamanhoArquivoSemAssinatura");
    }

    @Override
    public final String getUF() {
        return (String) attributes.get("UF");
    }

    @Override
    public final Integer getVersaoPGDAtual() {
        return null;
    }

    @Override
    public final Window getWindow() {
        return (Window) attributes.get("janela");
    }

    @Override
    public final void prepare() {
        // Both calls end in getHashMd5, and their results are discarded.
        getHashMd5();
        getHash();
    }

    @Override
    public final boolean isCertificavel() {
        return true;
    }

    @Override
    public final String getExercicioArquivo() {
        return null;
    }

    @Override
    public final Map getAttributes() {
        // Builds a new map of extension entries only. Keys present in the validation table are
        // skipped. Of the remaining entries, only String-to-String pairs whose key starts with
        // "ext_" in any letter case are kept, under the key returned by
        // SignedEnvelopeFile.removerPrefixoExt.
        final Map extensions = new HashMap();
        for (final Iterator attributesIterator = attributes.entrySet().iterator(); attributesIterator
                .hasNext();) {
            final Map.Entry entry = (Map.Entry) attributesIterator.next();
            if (!ReceitanetSPED.MAPA_VALIDACAO_TIPOS
                    .containsKey(entry.getKey())) {
                if (entry.getKey() instanceof String
                        && entry.getValue() instanceof String) {
                    if (((String) entry.getKey()).toLowerCase()
                            .startsWith("ext_")) {
                        extensions.put(SignedEnvelopeFile
                                .removerPrefixoExt((String) entry.getKey()),
                                entry.getValue());
                    }
                }
            }
        }
        return extensions;
    }

    @Override
    public final String getServidor() {
        // The server address comes from the message bundle; a blank value is treated as having no
        // server and yields null.
        final String servidor = MensagensReceitanet.getMensagem("transmissao.sped.servidor");
        if (servidor.trim().length() == 0) {
            return null;
        }
        return servidor;
    }

    @Override
    public final int getPorta() {
        try {
            // The port is read from the bundle as well, and a non-numeric value becomes
            // ErroInternoException.
            return Integer.parseInt(MensagensReceitanet
                    .getMensagem("transmissao.sped.servidor.porta"));
        } catch (final NumberFormatException nfe) {
            throw new ErroInternoException()
                    .comDetalhe("N\u00famero de porta inv\u00e1lido no endere\u00e7o do servidor.");
        }
    }

    /**
     * Calcula o hash do conteúdo do arquivo sem as assinaturas.
     */
    private byte[] computeHash(final Hash algoritmoHash) {
        // The progress range runs from 0 to getTamanhoAssinado, which is also the length given to
        // PrefixInputStream around a fresh openInputStream. A null result from geraDigest is
        // treated as cancellation by the user. The monitor is closed in finally on every path,
        // including errors.
        final ProgressMonitor monitor = ProgressMonitor.create(getWindow());
        monitor.setMinimo(0L);
        monitor.setMaximo(getTamanhoAssinado());
        monitor.setMessage("Verificando se o arquivo \u00e9 v\u00e1lido...");
        monitor.setTitle("Receitanet");
        try {
            final byte[] calculatedDigest;
            try {
                calculatedDigest = algoritmoHash.geraDigest(new PrefixInputStream(
                        openInputStream(), getTamanhoAssinado()), monitor);
                if (calculatedDigest == null) {
                    throw new CancelamentoException("cancelamento.processamento");
                }
            } catch (final NoSuchAlgorithmException nsae) {
                throw new UnsupportedOperationException("Algoritmo de hashing "
                        + algoritmoHash + " n\u00e3o dispon\u00edvel.");
            } catch (final IOException ioe) {
                throw new FileReadErrorException(ioe).registrar();
            }
            return calculatedDigest;
        } finally {
            monitor.close();
        }
    }

    @Override
    public final String getVersaoPGDTexto() {
        // Text version kept under "versaoPATexto".
        return (String) attributes.get("versaoPATexto");
    }
}
