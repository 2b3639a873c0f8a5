/*
 * Reads weights over serial as SerialBalance does, but parses the frame itself for the DP_3005
 * model; every other model goes to the inherited getWeight.
 */
package balance.elgin;

import balance.Model;
import balance.toledo.SerialBalance;

import java.math.BigDecimal;

/**
 * Implementação da interface IBalance voltada para balanças Elgin que utilizam conexão do tipo
 * Serial.
 */
public class ElginSerialBalance extends SerialBalance {

	@Override
	public Double getWeight() throws Exception {
		if (!Model.DP_3005.equals(this.settings.getModel())) {
			return super.getWeight();
		}
		byte[] readBuffer = new byte[this.port.getDeviceReadBufferSize()];
		this.port.readBytes(readBuffer, readBuffer.length);
		String decodedFrame = decodeFrame(readBuffer);

		if (decodedFrame == null || decodedFrame.isEmpty()) {
			return null;
		}

		String value = decodedFrame.replaceAll(",", ".")
				.replaceAll("[^a-zA-Z0-9.]", "")
				.trim();

		if (value.isEmpty()) {
			return 0D;
		} else if (value.contains("I")) {
			throw new Exception("Peso instável.");
		} else if (value.contains("N")) {
			throw new Exception("Peso negativo.");
		} else if (value.contains("S")) {
			throw new Exception("Peso acima do permitido.");
		}

		// No dot is inserted here; the digits are divided by 1000, so "001250" gives 1.25.
		return new BigDecimal(value).movePointLeft(3).doubleValue();
	}

}
