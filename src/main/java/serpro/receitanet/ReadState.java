package serpro.receitanet;

import java.io.IOException;

/**
 * Esta interface define um estado do {@link VerificadorStream}.
 */
interface ReadState {
	/**
	 * Este método implementa a operação de leitura do estado.
	 * @return Um byte lido do stream original de acordo com as somas verificadas e com base no tipo do registro.
	 * @throws CorruptedFileException Caso tenha acontecido algum erro na soma CRC.
	 * @throws IOException Caso tenha acontecido algum erro de leitura do stream de origem.
	 */
	int read() throws IOException;
	
	/**
	 * Exibe à quantidade de bytes que o stream pode ler antes de mudar de bloco.
	 * @return A quantidade de bytes disponíveis para leitura neste bloco.
	 */
	int remaining();
	
	/**
	 * Retorna o próximo estado.
	 * @return Este método retorna o próximo Estado, dependendo do estágio atual do Estado, que é realizada de acordo com o processamento da operação {@link #read()}.
	 * @throws CorruptedFileException Caso tenha acontecido algum erro na soma CRC.
	 */
	ReadState next();
}
