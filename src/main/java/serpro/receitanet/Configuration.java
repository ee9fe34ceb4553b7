package serpro.receitanet;

public interface Configuration {
	Ambiente getEnvironment();
	ConfiguracaoTeste getTestConfig();
	String resolveString(String s);
	int resolveInt(int i);
	boolean isTestMode();	
}
