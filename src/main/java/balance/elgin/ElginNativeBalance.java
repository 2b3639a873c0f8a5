/*
 * Reads weights through the E1_Balanca native library. startConnection stores the settings, sets
 * model and protocol, and opens the serial port; getWeight turns the library's text reading into a
 * number; endConnection closes the port. Those three methods lock on the one static library handle
 * that all instances share, so their native calls never interleave.
 */
package balance.elgin;

import balance.BalanceConfig;
import balance.IBalance;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Implementação da interface IBalance voltada para balanças Elgin que utilizam a biblioteca nativa
 * da balança.
 */
public class ElginNativeBalance implements IBalance {

	private static final int DEFAULT_FLAG = 0;

	private static E1_Balanca library;

	private BalanceConfig config;

	static {
		loadLibrary();
	}

	private synchronized static void loadLibrary() {
		try {
			library = E1_Balanca.Instance;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public boolean startConnection(BalanceConfig config) {
		synchronized (library) {
			// this.config must be assigned first, because configure (through modelCode) and
			// parityChar read the stored settings, not the argument.
			this.config = config;
			this.configure(config);
			// Data bits are fixed at 8, the stop-bit count is 1 when the config is active and 2
			// otherwise, and a result of 0 means success.
			int result = library.AbrirSerial(
					config.getLabel(),
					config.getBaudRate(),
					8,
					this.parityChar(),
					config.isActive() ? 1 : 2
			);

			return result == 0;
		}
	}

	@Override
	public Double getWeight() throws Exception {
		synchronized (library) {
			String weight = library.LerPeso(1);

			if (weight == null) {
				return 0D;
			}

			weight = weight.trim();

			if (weight.isEmpty()) {
				return 0D;
			}

			weight = weight.replace(",", ".");

			// A reading without a separator gets a dot after its first two characters: "01250"
			// becomes "01.250", which rounds at four places to 1.25.
			if (!weight.contains(".")) {
				weight = String.format("%s.%s", weight.substring(0, 2), weight.substring(2));
			}

			return new BigDecimal(weight).setScale(4, RoundingMode.HALF_UP).doubleValue();
		}
	}

	@Override
	public boolean endConnection() {
		synchronized (library) {
			return library.Fechar() == 0;
		}
	}

	@Override
	public boolean configure(BalanceConfig config) {
		int configureModelResult = library.ConfigurarModeloBalanca(this.modelCode());

		if (configureModelResult != 0) {
			return false;
		}

		int configureProtocolResult = library.ConfigurarProtocoloComunicacao(DEFAULT_FLAG);

		return configureProtocolResult == 0;
	}

	private char parityChar() {
		if (this.config.getParity() == 0) {
			return 'n';
		} else if (this.config.getParity() == 1) {
			return 'o';
		} else if (this.config.getParity() == 2) {
			return 'e';
		}

		return 'n';
	}

	private int modelCode() {
		if (this.config.getModel() == null) {
			return 0;
		}

		switch (this.config.getModel()) {
			case SA_110:
				return 1;
			case DPSC:
				return 2;
			case DP30CK:
				return 3;
			default:
				return 0;
		}
	}

}
