/*
 * Picks the build environment from message properties and builds a ConfiguracaoTeste from
 * recnet.ini keys. A two-character TesteReceitanet switches off the validator or the signature
 * requirement. Outside production builds, a fourteen-digit DataServidor becomes a fixed server
 * date. Address and port pass through unchanged, and test mode is off.
 */
package serpro.receitanet;

import java.util.Calendar;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import serpro.receitanet.util.Misc;

final class DefaultConfiguration implements Configuration {
	public final Ambiente getEnvironment() {
		return
		 MensagensReceitanet.getBooleano("build.producao")
		 ? Ambiente.criarProducao()
		 : (MensagensReceitanet.getMensagem("build.nome").equalsIgnoreCase("homologação")
		     ? Ambiente.criarHomologacao()
		     : Ambiente.criarDesenvolvimento());
	}

	/**
	 * A missing TesteReceitanet defaults to "11", which changes nothing; a trimmed value whose
	 * length isn't 2 is ignored rather than rejected.
	 */
	public final ConfiguracaoTeste getTestConfig() {
		ConfiguracaoTeste t = new ConfiguracaoTeste();
		Properties p = Misc.lerRecnetIni();
		String s = p.getProperty("TesteReceitanet", "11").trim();
		// The first digit governs the validator and the second the signature, so "01" disables
		// only the validator; any digit but 0 or 1 throws.
		if (s.length() == 2) {
			switch (s.charAt(0)) {
				case '0': t.desativarValidador(); break;
				case '1': break;
				default:  throw
								new IllegalArgumentException(
									"O parâmetro TesteReceitanet no seu arquivo recnet.ini é inválido.");
			}

			switch (s.charAt(1)) {
				case '0': t.desobrigarAssinatura(); break;
				case '1': break;
				default:  throw
										new IllegalArgumentException(
										    "O parâmetro TesteReceitanet no seu arquivo recnet.ini é inválido.");
			}
		}

		t.setTesteValidador(p.getProperty("TesteValidador", "").trim());
		// Production builds always use the all-zero value; otherwise non-digits are stripped
		// first.
		String ds = MensagensReceitanet.getBooleano("build.producao")
		    ? "00000000000000"
		    : Misc.removerNaoDigitos(Misc.lerRecnetIni().getProperty("DataServidor", "00000000000000").trim());

		// Any other length after stripping falls back to the all-zero value, which leaves the
		// server date unset.
		if (ds.length() != 14) {
			ds = "00000000000000";
		}
		if (!ds.equals("00000000000000")) {
			Calendar c = Calendar.getInstance();
			// clear() zeroes every field, so milliseconds aren't inherited from the current time.
			c.clear();

			// The groups are read in order as day, month, four-digit year, hour, minute and
			// second.
			Pattern datePattern = Pattern.compile("(\\d\\d)(\\d\\d)(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)");
			Matcher m = datePattern.matcher(ds);
			if (m.matches()) {
				int day = Integer.parseInt(m.group(1));
				int month = Integer.parseInt(m.group(2));
				int year = Integer.parseInt(m.group(3));
				int hour = Integer.parseInt(m.group(4));
				int minuto = Integer.parseInt(m.group(5));
				int second = Integer.parseInt(m.group(6));

				c.set(Calendar.DATE, day);
				// Calendar months count from zero, so month 12 is stored as 11; the default
				// lenient Calendar rolls out-of-range values over instead of failing.
				c.set(Calendar.MONTH, month - 1);
				c.set(Calendar.YEAR, year);
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, minuto);
				c.set(Calendar.SECOND, second);

				t.setDataServidor(c.getTime());
			}
		}
		return t;
	}

	public final String resolveLocalIp(String localIp) { return localIp; }

	public final int resolvePort(int port) { return port; }

	public final boolean isTestMode() { return false; }
}
