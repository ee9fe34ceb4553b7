package serpro.receitanet;

/**
 * Conexão base com o servidor.
 */
abstract class BaseConnection extends Connection {}
