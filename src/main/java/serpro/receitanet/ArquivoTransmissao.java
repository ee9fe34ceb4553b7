/*
 * Describes a file to be transmitted. Subclasses supply its content, signatures, identification
 * and metadata. The base class records whether processing finished and computes an MD5 hash of the
 * content once, caching it. It also holds the receipt attached after transmission, derives the
 * receipt file name, type-checks parameter maps, picks the title for the identification type, and
 * decides whether a file is blocked. Server address and port are read from message settings, which
 * the caller must set before transmitting. Run processar before relying on processed state,
 * because the block check is applied both before and after processing.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import serpro.receitanet.gui.MessageDialogs;

public abstract class ArquivoTransmissao
{
    /**
     * Becomes true only when executarProcessamento returns normally; if the subclass throws, it
     * stays false.
     */
    private boolean processado;
    /**
     * Cached MD5 digest. It stays null until getHashMd5 reads the whole stream successfully, so a
     * cancelled or failed attempt is retried on the next call.
     */
    private byte[] hashCalculado;
    /**
     * Receipt attached through setRecibo after transmission. It stays null until then, and
     * ModoServidorPadrao treats null as a failed transmission.
     */
    private ReciboGravador recibo;
    //-------------------------------------------------------------------------
    protected ArquivoTransmissao()
    {
    }
    //-------------------------------------------------------------------------
    public final void processar()
    {
        executarProcessamento();
        // Set after the subclass hook so that an exception from it leaves the flag unset.
        processado = true;
    }
    //-------------------------------------------------------------------------
    protected abstract void executarProcessamento();
    //-------------------------------------------------------------------------
    public abstract boolean hasSignature();
    //-------------------------------------------------------------------------
    public abstract AssinaturaDigital[] getSignatures();
    //-------------------------------------------------------------------------
    public abstract int getSignatureCount();
    //-------------------------------------------------------------------------
    public abstract InputStream openInputStream();
    //-------------------------------------------------------------------------
    public final String getNomeArquivoRec()
    {
        // Swaps the last extension for .REC, for example "DECL.2023.DEC" becomes "DECL.2023.REC"
        // and "ARQ" becomes "ARQ.REC". A name such as ".txt" has its dot at position 0 and yields
        // just ".REC".
        String nome = getArquivo().getName();
        int extPosicao = nome.lastIndexOf('.');
        if (extPosicao == -1)
        {
            return nome + ".REC";
        }
        else
        {
            nome = nome.substring(0, extPosicao);
            return nome + ".REC";
        }
    }
    //-------------------------------------------------------------------------
    public abstract byte[] getHash();
    //-------------------------------------------------------------------------
    public long getIdDeclaracao()
    {
        // Nenhum tipo de arquivo informa o identificador da declaração.
        return -1;
    }
    //-------------------------------------------------------------------------
    public byte[] getHashMd5()
    {
        // The hash is computed only on the first call; later calls return a copy of the cached
        // digest without reading the stream again.
        if (hashCalculado == null)
        {
            InputStream stream = openInputStream();
            ProgressMonitor monitor = null;
            try
            {
                // Progress goes to whatever display MessageDialogs currently provides; server mode
                // switches it to the null display before transmitting.
                monitor = MessageDialogs.getInstance().getDisplay();
                // The maximum is the total size and progress counts bytes read, so on a full read
                // the two end equal.
                monitor.setMaximo(getTotalSize());
                monitor.setMessage("Processando arquivo...");
                final MessageDigest md5 = MessageDigest.getInstance("MD5");
                // One 32768-byte buffer is reused for every read; only the first lidos bytes of it
                // are valid on each pass.
                final byte[] buffer = new byte[32768];
                // Só exibe o progresso para arquivos maiores.
                if (getTotalSize() >= 8192L)
                {
                    // Files under 8192 bytes never start the monitor, but progress and
                    // cancellation are still checked on each chunk.
                    monitor.start();
                }
                long progresso = 0;
                int lidos;
                while ((lidos = stream.read(buffer)) != -1)
                {
                    md5.update(buffer, 0, lidos);
                    progresso = progresso + lidos;
                    monitor.setProgresso(progresso);
                    // Cancellation is checked after each chunk. CancelamentoException is
                    // unchecked, so the IOException handler does not catch it and hashCalculado
                    // remains null.
                    if (monitor.foiCancelado())
                    {
                        monitor.close();
                        throw new CancelamentoException("cancelamento.processamento");
                    }
                }
                stream.close();
                // The digest is stored only after the stream reaches end of data.
                hashCalculado = md5.digest();
            }
            catch (NoSuchAlgorithmException e)
            {
                // MD5 support missing from the runtime is reported as an internal error.
                throw new ErroInternoException("erro.imp.falta_algoritmo.md5", e);
            }
            catch (IOException e)
            {
                // Read failures are rethrown as LeituraArquivoException carrying the original
                // cause.
                throw new LeituraArquivoException("erro.fatal.leitura_arquivo", e);
            }
            finally
            {
                // Runs on every exit path, including cancellation. A failure to close is only
                // logged, so it neither replaces the hash result nor hides an exception already in
                // flight.
                monitor.close();
                try
                {
                    stream.close();
                }
                catch (IOException e) //NOPMD
                {
                    Logger.getLogger("serpro.receitanet").warning(e.getMessage());
                }
            }
        }
        // A copy is returned so callers cannot alter the cached digest.
        return hashCalculado.clone();
    }
    //-------------------------------------------------------------------------
    public abstract void prepare();
    //-------------------------------------------------------------------------
    public abstract long getTotalSize();
    //-------------------------------------------------------------------------
    public final ReciboGravador getRecibo()
    {
        return recibo;
    }
    //-------------------------------------------------------------------------
    final void setRecibo(final ReciboGravador valor)
    {
        // Package-private, so only classes in this package can attach the receipt.
        recibo = valor;
    }
    //-------------------------------------------------------------------------
    public abstract long getSize();
    //-------------------------------------------------------------------------
    public abstract long getControlNumber();
    //-------------------------------------------------------------------------
    public abstract File getArquivo();
    //-------------------------------------------------------------------------
    static void verificarParametros(final Map mapa, final Map tipos)
    {
        // Checks each entry of mapa against the class registered for its key in tipos, such as
        // TiposCamposLegado; tipos must be non-null. For example, "arquivo" registered as File
        // fails when given a String, and an unregistered key such as "foo" must hold a String. The
        // first bad entry stops the check with a severe exception.
        if (mapa == null)
        {
            throw new ReceitanetMessageException("erro.acionamento")
            .comDetalhe("Mapa nulo").marcarSevero();
        }

        Iterator iterator = mapa.keySet().iterator();
        while (iterator.hasNext())
        {
            Object chave = iterator.next();
            // A null key is rejected before its value is looked up.
            if (chave == null)
            {
                throw new ReceitanetMessageException("erro.acionamento")
                .comDetalhe("Chave nula").marcarSevero();
            }

            Object valor = mapa.get(chave);
            boolean tipoValido;
            // Chaves sem tipo registrado devem ter valor String.
            if (tipos.containsKey(chave))
            {
                Class tipo = (Class) tipos.get(chave);
                // isInstance is false for null, so a registered key with a null value fails.
                // Subclasses of the registered type pass.
                tipoValido = tipo.isInstance(valor);
            }
            else
            {
                tipoValido = String.class.isInstance(valor);
            }

            if (!tipoValido)
            {
                // The detail message names the offending key.
                throw new ReceitanetMessageException("erro.acionamento").comDetalhe(
                        MensagensReceitanet.formatarMensagem("controle.erro.verificacao.tipo",
                                new Object[] { chave.toString() })).marcarSevero();
            }
        }
    }
    //-------------------------------------------------------------------------
    public abstract boolean isCertificavel();
    //-------------------------------------------------------------------------
    public abstract String getSistema();
    //-------------------------------------------------------------------------
    public abstract String getSistemaDNF();
    //-------------------------------------------------------------------------
    public abstract String getNome();
    //-------------------------------------------------------------------------
    public String getTituloNi()
    {
        // Only CPF, CNPJ and NIRF have a title; any other identification type raises
        // ErroInternoException.
        if (getTipoIdentificacao().equals(TipoIdentificacao.CPF))
        {
            return MensagensReceitanet.getMensagem("titulo.contribuinte");
        }
        else if (getTipoIdentificacao().equals(TipoIdentificacao.CNPJ))
        {
            return MensagensReceitanet.getMensagem("titulo.empresa");
        }
        else if (getTipoIdentificacao().equals(TipoIdentificacao.NIRF))
        {
            return MensagensReceitanet.getMensagem("titulo.imovel");
        }
        throw new ErroInternoException("erro.imp.tipo_ni_invalido");
    }
    //-------------------------------------------------------------------------
    public abstract TipoIdentificacao getTipoIdentificacao();
    //-------------------------------------------------------------------------
    public abstract String getNI();
    //-------------------------------------------------------------------------
    public abstract void sign(final AssinadorReceitaNet certificador);
    //-------------------------------------------------------------------------
    public abstract boolean isDesenvolvimento();
    //-------------------------------------------------------------------------
    public abstract Integer getCodigoTipoArquivo();
    //-------------------------------------------------------------------------
    public abstract Integer getPeriodoCompetencia();
    //-------------------------------------------------------------------------
    public abstract Integer getAnoCompetencia();
    //-------------------------------------------------------------------------
    public abstract String getCriticaPendente();
    //-------------------------------------------------------------------------
    public abstract Map getAttributes();
    //-------------------------------------------------------------------------
    public abstract byte[] getDadosValidacao();
    //-------------------------------------------------------------------------
    public abstract byte[] getChaveDadosValidacao();
    //-------------------------------------------------------------------------
    public abstract String getExercicioPGD();
    //-------------------------------------------------------------------------
    public abstract String getExercicioArquivo();
    //-------------------------------------------------------------------------
    public abstract int getRetificadora();
    //-------------------------------------------------------------------------
    public abstract Long getTamanhoAssinado();
    //-------------------------------------------------------------------------
    public abstract String getUF();
    //-------------------------------------------------------------------------
    public abstract Integer getVersaoPGDAtual();
    //-------------------------------------------------------------------------
    public abstract Window getWindow();
    //-------------------------------------------------------------------------
    public boolean isBloqueioJava()
    {
        // *****************************************************************************
        // Envio de aplicativos DCRE
        // *****************************************************************************
        final String[] PROGRAMAS_DCRE =
            { "DCRE", };

        // Starts empty so that when getSistema is unsupported the "DCRE" comparison fails and only
        // the code list decides.
        String sistema = "";
        try
        {
            // Trimmed so that a padded system name still matches.
            sistema = getSistema().trim();
        }
        catch (UnsupportedOperationException semSistema)
        {
            // Arquivos do SPED não têm sistema: vale só o bloqueio por código.
        }
        for (int i = 0; i < PROGRAMAS_DCRE.length; i++)
        {
            if (PROGRAMAS_DCRE[0].equals(sistema))
            {
                return true;
            }
        }

        // *****************************************************************************
        // Códigos de tipo de arquivo bloqueados
        // *****************************************************************************
        final int[] CODIGO_BLOQUEADO =
            { 0, 1, 2, 3, 4, 5, 6, 7, 11, 15, 16, 17, 32, 56, 58, 61, 62, 63,
                64, 71, 72, 73, 74, 1130, 1230, 1430, 1432, 1515, 1716, 1730,
                1732, 1880, 1111, 1540, };

        // The Integer is unboxed to int, so getCodigoTipoArquivo must not return null here.
        final int codigo = getCodigoTipoArquivo();
        // Linear scan that returns true at the first matching code.
        for (int i = 0; i < CODIGO_BLOQUEADO.length; i++)
        {
            if (codigo == CODIGO_BLOQUEADO[i])
            {
                return true;
            }
        }

        // Reached only when neither the system name nor the code matched.
        return false;
    }
    //-------------------------------------------------------------------------
    public String getServidor()
    {
        // The value comes from the message setting that ModoServidorPadrao fills from the
        // environment before transmitting.
        final String valor = MensagensReceitanet.getMensagem("transmissao.servidor");
        if (valor.trim().length() == 0)
        {
            // A blank or whitespace-only setting means no server and yields null; any other value
            // is returned untrimmed.
            return null;
        }
        return valor;
    }
    //-------------------------------------------------------------------------
    public int getPorta()
    {
        try
        {
            // Integer.parseInt does not trim, so a setting such as " 443" is rejected just like a
            // non-numeric one, and both become ErroInternoException.
            return Integer.parseInt(MensagensReceitanet.getMensagem("transmissao.servidor.porta"));
        }
        catch (NumberFormatException exception)
        {
            throw new ErroInternoException().comDetalhe("Número de porta inválido no endereço do servidor.");
        }
    }
    //-------------------------------------------------------------------------
    public abstract byte[] getHashSped();
    //-------------------------------------------------------------------------
    public abstract String getVersaoPGDTexto();
    //-------------------------------------------------------------------------
}
