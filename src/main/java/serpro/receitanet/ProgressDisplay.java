package serpro.receitanet;

import javax.swing.BoundedRangeModel;

/**
 * Interface implementada por componentes de view utilizados para exibição do progresso e estado de uma transmissão.
 */
public interface ProgressDisplay {
	/**
	 * Retorna um valor que indica se a view foi cancelada pelo usuário.
	 * 
	 * @return <code>true</code> se foi cancelada, e <code>false</code> caso contrário.
	 */
	boolean isCancelled();
	
	/**
	 * Exibe a view.
	 */
	void display();
	
	/**
	 * Oculta a view.
	 */
	void conceal();

	/**
	 * Ajusta uma mensagem de carregamento.
	 * 
	 * @param mensagem Mensagem de carregamento.
	 */
	void setMessage(String mensagem);

	/**
	 * Ajusta uma mensagem e coloca o progresso em modo indeterminado.
	 * 
	 * @param mensagem Mensagem a exibir.
	 */
	void setIndeterminateMessage(String mensagem);
	
	/**
	 * Esconde o botão de cancelar.
	 */
	void hideCancelButton();
	
	/**
	 * Ajusta um BoundedRangeModel à barra de progresso.
	 * 
	 * @param model BoundedRangeModel a ser ajustado.
	 */
	void setProgressModel(BoundedRangeModel model);
	
	/**
	 * Ajusta o título desta view.
	 * 
	 * @param titulo Novo título. 
	 */
	void setTitle(String titulo);
 	
    /**
     * Indica que a conexão com o servidor está estabelecida.
     */
    void setConnected();

    /**
     * Indica que se aguarda uma resposta do servidor.
     */
    void setWaitingResponse();
    
    /**
     * Exibe o progresso do recebimento dos recibos.
     */
    void setReceiptProgress(int current, int total);
	
}
