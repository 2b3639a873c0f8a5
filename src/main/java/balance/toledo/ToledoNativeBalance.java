/*
 * Reads weights through the P05 native library. startConnection sets the stop bits and opens the
 * port, getWeight parses a six-byte reading, and endConnection closes the port. These three
 * methods lock on the static library handle that all instances share.
 */
package balance.toledo;

import balance.BalanceConfig;
import balance.IBalance;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Implementação da interface IBalance voltada para balanças Toledo que utilizam a biblioteca nativa
 * da balança.
 */
public class ToledoNativeBalance implements IBalance {

	private static final int DEFAULT_FLAG = 0;

	private static P05DLL library;

	private BalanceConfig config;

	static {
		loadLibrary();
	}

	private synchronized static void loadLibrary() {
		try {
			library = P05DLL.instance;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public boolean startConnection(BalanceConfig config) {
		synchronized (library) {
			this.config = config;
			// This runs before AbrePorta, and it calls DeterminaUmStopBit only when the config is
			// active.
			this.configureStopBits();

			// The port number is the label's digits, so "COM3" gives 3; 7 data bits map to 0 and
			// anything else to 1, and here a nonzero result means success.
			int result = library.AbrePorta(
					Integer.parseInt(config.getLabel().replaceAll("[^0-9]", "")),
					this.baudRateCode(),
					config.getDataBits() == 7 ? 0 : 1,
					config.getParity()
			);

			return result != 0;
		}
	}

	@Override
	public Double getWeight() throws Exception {
		synchronized (library) {
			byte[] buffer = new byte[6];

			int result = library.PegaPeso(1, buffer, "");

			if (result == 0) {
				throw new Exception("Erro na leitura do peso da balança.");
			}

			// trim also drops NUL and space padding from the six bytes.
			String weight = new String(buffer).trim();

			if (weight.contains("I")) {
				throw new Exception("Peso instável.");
			} else if (weight.contains("N")) {
				throw new Exception("Peso negativo.");
			} else if (weight.contains("S")) {
				throw new Exception("Peso acima do permitido.");
			}

			weight = weight.replace(",", ".");

			// "01250" becomes "01.250", then rounds at four places to 1.25.
			if (!weight.contains(".")) {
				weight = String.format("%s.%s", weight.substring(0, 2), weight.substring(2));
			}

			return new BigDecimal(weight).setScale(4, RoundingMode.HALF_UP).doubleValue();
		}
	}

	@Override
	public boolean endConnection() {
		synchronized (library) {
			return library.FechaPorta() == 1;
		}
	}

	@Override
	public boolean configure(BalanceConfig config) {
		return true;
	}

	private int baudRateCode() {
		// Each code covers the rates up to its bound, so 9600 gives 2 and 19200 gives 4.
		if (this.config.getBaudRate() <= 2400) {
			return 0;
		} else if (this.config.getBaudRate() <= 4800) {
			return 1;
		} else if (this.config.getBaudRate() <= 9600) {
			return 2;
		} else if (this.config.getBaudRate() <= 12000) {
			return 3;
		}

		return 4;
	}

	private int configureStopBits() {
		if (this.config.isActive()) {
			library.DeterminaUmStopBit();
		}

		return DEFAULT_FLAG;
	}

}
