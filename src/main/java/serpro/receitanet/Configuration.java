/*
 * Contract for a transmission's environment, test settings, local address and port resolution, and
 * test mode.
 */
package serpro.receitanet;

public interface Configuration {
	Ambiente getEnvironment();
	ConfiguracaoTeste getTestConfig();
	String resolveLocalIp(String localIp);
	int resolvePort(int port);
	boolean isTestMode();	
}
