package serpro.receitanet;

import java.util.Date;

import servidor.ServidorReceita;

/**
 * Sobe nesta JVM o servidor substituto da Receita (stubs/servidor), numa porta livre, e aponta para
 * ele as configurações de transmissão. O servidor recusa uma segunda entrega do mesmo conteúdo:
 * cada teste transmite um arquivo próprio (outro nome ou NI em DeclaracaoTeste).
 */
final class ServidorEmTeste {

	private ServidorEmTeste() {
	}

	static ServidorReceita iniciar(final boolean tls, final Date prazo) throws Exception {
		final ServidorReceita servidor = new ServidorReceita(0, tls, prazo);
		servidor.iniciar();
		final String porta = String.valueOf(servidor.getPorta());
		MensagensReceitanet.definirGlobal("transmissao.servidor.porta", porta);
		MensagensReceitanet.definirGlobal("transmissao.sped.servidor.porta", porta);
		MensagensReceitanet.definirGlobal("teste.nao_exibir_mensagens", "true");
		return servidor;
	}
}
