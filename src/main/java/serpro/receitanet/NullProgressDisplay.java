package serpro.receitanet;

import javax.swing.BoundedRangeModel;

/**
 * Implementação de um ProgressDisplay que não faz nada, para casos em que uma GUI não se faz necessária.
 */
public final class NullProgressDisplay implements ProgressDisplay {
  private static final ProgressDisplay INSTANCE = new NullProgressDisplay();

  /**
   * Retorna a instância singleton referente a este tipo de ProgressDisplay.
   * 
   * @return Instância.
   */
  public static ProgressDisplay getInstance() {
    return INSTANCE;
  }

  /**
   * Construtor.
   */
  private NullProgressDisplay() {
  }

  /**
   * Método que não faz nada.
   *
   * @return <code>false</code>.
   */
  public final boolean isCancelled() {
    return false;
  }

  /**
   * Método que não faz nada.
   */
  public final void display() {
  }

  /**
   * Método que não faz nada.
   */
  public final void conceal() {
  }

  /**
   * Método que não faz nada.
   *
   * @see javax.swing.BoundedRangeModel
   */
  public final void setProgressModel(BoundedRangeModel model) {
  }

  /**
   * Método que não faz nada.
   *
   * @param mensagem Mensagem.
   */
  public final void setIndeterminateMessage(String mensagem) {
  }

  /**
   * Método que não faz nada.
   */
  public final void hideCancelButton() {
  }

  /**
   * Método que não faz nada.
   *
   * @param mensagem Mensagem.
   */
  public final void setMessage(String mensagem) {
  }

  /**
   * Método que não faz nada.
   *
   * @param titulo Título.
   */
  public final void setTitle(String titulo) {
  }

  /**
  * Método que não faz nada.
  */
  public final void setWaitingResponse() {
  }

  /**
  * Método que não faz nada.
  */
  public final void setConnected() {
  }

  /**
   * Método que não faz nada.
   */
  public final void setReceiptProgress(int current, int total) {
  }
}
