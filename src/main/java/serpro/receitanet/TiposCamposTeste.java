package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.HashMap;

final class TiposCamposTeste extends HashMap
{
    TiposCamposTeste()
    {
        // Tipo esperado para cada campo, indexado pelo nome do campo.

        put("janela", Window.class);

        put("arquivo", File.class);

        put("idArquivo", Integer.class);

        // Número de identificação do contribuinte, declarante ou empresa.
        put("NI", String.class);

        // Tipo de identificação do NI.
        put("tipoNI", String.class);

        // Sigla da Unidade da Federação do contribuinte.
        put("UF", String.class);

        // Indica se o arquivo é original ou retificador.
        put("retificador", Integer.class);

        // Período de apuração ao qual o arquivo se refere.
        put("periodoCompetencia", Integer.class);

        // Ano ao qual o arquivo se refere.
        put("anoCompetencia", Integer.class);

        // Hash MD5 do arquivo.
        put("hashArquivo", byte[].class);

        put("dadosValidador", byte[].class);

        put("dadosValidadorChave", byte[].class);

        // Indica se o arquivo é de versão de desenvolvimento.
        put("versaoDesenvolvimento", Boolean.class);

        put("criticaPendenciaUpload", String.class);

        // Quantidade de blocos de assinatura no arquivo.
        put("quantidadeAssinaturas", Integer.class);

        // Posição do início de cada bloco de assinatura no arquivo.
        put("listaPosicoesInicioAssinaturas", long[].class);

        // Posição do fim de cada bloco de assinatura.
        put("listaPosicoesFimAssinaturas", long[].class);

        // Tamanho do arquivo sem os blocos de assinatura.
        put("tamanhoArquivoSemAssinatura", Long.class);

        put("versaoPATexto", String.class);
    }
}
