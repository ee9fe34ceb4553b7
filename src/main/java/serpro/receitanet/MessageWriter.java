package serpro.receitanet;

import java.util.HashMap;
import java.util.Map;

import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Conversoes;

/**
 * Buffer para montar mensagens para o servidor.
 * <p>
 * Esta classe é usada para preparar o conteúdo das mensagens com o protocolo apropriado. Um mensagem montada por esta
 * classe tem o seguinte formato de bytes:
 *
 * <pre>
 *    +--------+-----------------+-------------+-------------+ ...
 *    |        |  Identificador  | Tamanho do  | Conteúdo do |
 *    | Código |  do parâmetro   | parâmetro   | parâmetro   |
 *    +--------+-----------------+-------------+-------------+ ...
 * </pre>
 */
public final class MessageWriter implements MessageBuffer {
    private ByteList buffer; // Buffer para montagem da mensagem
    private HashMap fieldTypes; // Tipos dos campos da mensagem
    private boolean hasCode = false; // Indica se o tipo de mensagem já foi definido
    private int mark; // Marca o tamanho que o buffer deveria ter

    /** CONSTRUTOR DEFAULT. Cria um buffer vazio. */
    public MessageWriter() {
        this.buffer = new ByteList();
        this.fieldTypes = new HashMap();
    }

    /**
     * Adiciona um campo ao buffer.
     * <p>
     * Esta função escreve um campo de acordo com o conteúdo e tamanho dos dados informados por parâmetro.
     *
     * @param field
     *                   nome do campo
     * @param data
     *                   dados do campo
     */
    @Override
    public final void addField(final String field, final byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        final String name = field.toLowerCase();
        // Verifica se o tamanho do conteúdo cabe em um único byte
        // (até 255 bytes).
        if (data.length < 256) {
            /* Adiciona o nome. */
            byte size = (byte) Math.min(31, name.length());
            this.buffer.add(size);
            this.buffer.addAll(Conversoes.bytesFromString(name));

            /* Adiciona o tamanho. */
            size = (byte) data.length;
            this.buffer.add(size);

            /* Adiciona o valor. */
            this.buffer.addAll(data);
        } else {
            // Verifica se não excede o tamanho máximo
            // que um campo pode ter.
            if (data.length >= 64502) {
                throw new ErroGenerico("controle.erro.transmissao");
            } else {
                /* Adiciona o nome. */
                byte size = (byte) (0x8 << 4);
                size |= Math.min(31, name.length());
                this.buffer.add(size);
                this.buffer.addAll(Conversoes.bytesFromString(name));

                /* Adiciona o tamanho. */
                final byte[] array = Conversoes.bytesFromLong(data.length);
                this.buffer.add(array[6]);
                this.buffer.add(array[7]);

                /* Adiciona o valor. */
                this.buffer.addAll(data);
            }
        }
    }

    /**
     * Adiciona um campo ao buffer.
     *
     * @param name
     *                  nome do campo
     * @param data
     *                  dados do campo
     */
    @Override
    public final void addField(final String name, final String data) {
        if (data == null) {
            return;
        }
        this.addField(name, Conversoes.bytesFromString(data));
    }

    /**
     * Adiciona um campo do tipo booleano.
     *
     * @param name
     *                  o nome do campo
     * @param data
     *                  o dado do campo
     */
    @Override
    public final void addBoolean(final String name, final boolean data) {
        this.addLong(name, (data == true ? 1l : 0l), 1);
    }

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
    @Override
    public final void addLong(final String name, final long data, final int bytes) {
        final byte[] raw = Conversoes.bytesFromLong(data);
        final byte[] part = new byte[bytes];
        System.arraycopy(raw, raw.length - bytes, part, 0, bytes);
        this.addField(name, part);
    }

    /**
     * Verifica se a mensagem atingiu seu tamanho máximo.
     *
     * @return <code>true</code> se o tamanho da mensagem tiver ultrapassado o limite de 64502 bytes
     */
    @Override
    public final boolean isFull() {
        return (this.buffer.size() - 1 > 64502);
    }

    /**
     * Retorna o buffer da mensagem montada e limpa o buffer.
     *
     * @return um array de bytes com a mensagem montada.
     */
    @Override
    public final byte[] build() {
        if (!this.hasCode) {
            throw new IllegalStateException("C\u00f3digo da mensagem n\u00e3o foi informado");
        }

        final byte[] data = this.buffer.toArray();
        this.buffer.clear();
        this.hasCode = false;
        return data;
    }

    /**
     * Guarda um marcador indicando o tamanho atual da mensagem. Este valor pode ser recuperado invocando a função
     * <code>rollback()</code>.
     */
    @Override
    public final void setMark() {
        this.mark = this.buffer.size();
    }

    /**
     * Volta o conteúdo da mensagem ao tamanho marcador de tamanho armazenado com a função <code>setMark()</code>.
     */
    @Override
    public final void rollback() {
        while (this.buffer.size() > this.mark) {
            this.buffer.removeLast();
        }
    }

    /**
     * Define o código do tipo de mensagem no buffer.
     *
     * @param code
     *                 o tipo da mensagem
     */
    @Override
    public final void setCode(final byte code) {
        if (this.buffer.size() != 0) {
            throw new IllegalStateException("\u00c9 preciso definir o c\u00f3digo primeiro.");
        }
        this.hasCode = true;
        this.buffer.add(code);
    }

    /**
     * Define o tipo de dado de um campo para um determinado nome.
     *
     * @param name
     *                  o nome do campo
     * @param type
     *                  o tipo do campo
     */
    @Override
    public final void defineFieldType(final String name, final int type) {
        this.fieldTypes.put(name.toUpperCase(), type);
    }

    /**
     * Realiza o parsing dos dados da mensagem informada para um mapa de campo/valor.
     *
     * @param message
     *                    a mensagem a ser analisada
     * @return o mapa de campos lido da mensagem
     */
    @Override
    public final Map parse(final byte[] message) {
        final Map fields = new HashMap();
        int offset = 1;
        while (offset < message.length) {
            final boolean singleByteSize = (message[offset] & 0x80) == 0;

            /* Obtém o nome do campo. */
            final int length = (message[offset++] & 0x1f);
            if (length > message.length - offset) {
                throw new ErroInternoException("Tamanho de campo de mensagem inv\u00e1lido.");
            }
            final String name = Conversoes.stringFromBytes(message, offset, length).toUpperCase();
            offset += length;

            /* Obtém o tamanho do campo. */
            int size;
            if (singleByteSize) {
                if (offset >= message.length) {
                    throw new ErroInternoException("Tamanho de campo de mensagem inv\u00e1lido.");
                }
                size = message[offset++] & 0xff;
            } else {
                if (2 > message.length - offset) {
                    throw new ErroInternoException("Tamanho de campo de mensagem inv\u00e1lido.");
                }
                size = (int) Conversoes.longFromBytes(message, offset, 2);
                offset += 2;
            }
            if (size < 0 || size > message.length - offset) {
                throw new ErroInternoException("Tamanho de campo de mensagem inv\u00e1lido.");
            }

            /* Realiza o parsing do valor do campo. */
            final Integer type = (Integer) this.fieldTypes.get(name);
            if (type == null) {
                offset += size;
                continue;
            }

            /* Verifica de acordo com o tipo. */
            switch (type.intValue()) {
            case 0: { // texto
                fields.put(name, Conversoes.stringFromBytes(message, offset, size));
                break;
            }
            case 1: { // binário
                final byte[] buffer = new byte[size];
                System.arraycopy(message, offset, buffer, 0, size);
                fields.put(name, buffer);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: { // numéricos
                fields.put(name, new Long(Conversoes.longFromBytes(message, offset, size)));
                break;
            }
            case 6: { // booleano
                fields.put(name, (Conversoes.longFromBytes(message, offset, size) != 0l ? true : false));
                break;
            }
            default: {
                throw new ErroInternoException("Tipo de campo de mensagem inv\u00e1lido.").comDetalhe(type + "");
            }
            }
            offset += size;
        }
        return fields;
    }

}
