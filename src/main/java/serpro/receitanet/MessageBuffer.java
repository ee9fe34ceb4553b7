package serpro.receitanet;

import java.util.Map;

/**
 * Interface base para os buffers que montam as mensagens para o servidor.
 */
interface MessageBuffer {

    /**
     * Adiciona um campo ao buffer.
     *
     * @param name
     *                  nome do campo
     * @param data
     *                  dados do campo
     */
    void addField(final String name, final byte[] data);

    /**
     * Adiciona um campo ao buffer.
     *
     * @param name
     *                  nome do campo
     * @param data
     *                  dados do campo
     */
    void addField(final String name, final String data);

    /**
     * Adiciona um campo do tipo booleano.
     *
     * @param name
     *                  o nome do campo
     * @param data
     *                  o dado do campo
     */
    void addBoolean(final String name, final boolean data);

    /**
     * Adiciona um campo do tipo long.
     *
     * @param name
     *                  o nome do campo
     * @param data
     *                  o dado do campo
     * @param bytes
     *                  a quantidade de bytes menos significativos do long
     */
    void addLong(final String name, final long data, final int bytes);

    /**
     * Verifica se a mensagem atingiu seu tamanho máximo.
     *
     * @return <code>true</code> se o tamanho da mensagem tiver ultrapassado o limite de 64502 bytes
     */
    boolean isFull();

    /**
     * Guarda um marcador indicando o tamanho atual da mensagem. Este valor pode ser recuperado invocando a função
     * <code>rollback</code>.
     */
    void setMark();

    /**
     * Volta o conteúdo da mensagem ao tamanho marcador de tamanho armazenado com a função <code>setMark</code>.
     */
    void rollback();

    /**
     * Retorna o buffer da mensagem montada e limpa o buffer.
     *
     * @return um array de bytes com a mensagem montada.
     */
    byte[] build();

    /**
     * Define o código do tipo de mensagem no buffer.
     *
     * @param code
     *                 o tipo da mensagem
     */
    void setCode(final byte code);

    /**
     * Define o tipo de dado de um campo para um determinado nome.
     *
     * @param name
     *                  o nome do campo
     * @param type
     *                  o tipo do campo
     */
    void defineFieldType(final String name, final int type);

    /**
     * Realiza o parsing dos dados da mensagem informada para um mapa de campo/valor.
     *
     * @param data
     *                 o conteúdo a ser analisado
     *
     * @return o mapa de campos lido do conteúdo
     */
    Map parse(byte[] data);
}
