/*
 * Reads weights from a scale over a serial port and lists candidate scale connections.
 * startConnection opens the port named by the config label, sets the baud rate and sends one ENQ
 * byte. getWeight then reads one buffer, and decodeFrame locates the first STX and picks an
 * extraction rule from the frame's shape. The result is normalised into a decimal or a status
 * exception. list merges USB devices found by a PowerShell WMI query with every port jSerialComm
 * reports. port and settings are assigned only in startConnection, so getWeight and endConnection
 * depend on it having run first.
 */
package balance.toledo;

import balance.BalanceConfig;
import balance.BalanceUtils;
import balance.ConnectionType;
import balance.IBalance;
import balance.Manufacturer;
import balance.Model;

import com.fazecast.jSerialComm.SerialPort;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementação da interface IBalance voltada para balanças que utilizam conexão do tipo serial.
 */
public class SerialBalance implements IBalance {
	/**
	 * ENQ, STX, ETX and CR control codes; every frame test and extractor compares against these
	 * fields, so changing one changes how all frames are recognised.
	 */
	public char enqChar = (char) 0x05;
	public char stxChar = (char) 0x02;
	public char etxChar = (char) 0x03;
	public char crChar = (char) 0x0D;
	protected SerialPort port;
	protected BalanceConfig settings;

	@Override
	public boolean startConnection(BalanceConfig settings) {
		this.settings = settings;
		this.port = SerialPort.getCommPort(settings.getLabel());
		// Blocking reads with a 1000 ms timeout make readBytes in getWeight wait up to one second
		// for data.
		this.port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 1000, 1000);

		if (!this.port.openPort()) {
			return false;
		}

		this.port.setBaudRate(settings.getBaudRate());
		// The ENQ request is written once here; getWeight only reads and never resends it.
		byte[] enq = new byte[]{(byte) this.enqChar};
		this.port.writeBytes(enq, enq.length);

		return true;
	}

	@Override
	public Double getWeight() throws Exception {
		// The buffer is sized to the device read buffer, and only one read is made. Unfilled bytes
		// stay zero and decode as NUL characters after the frame.
		byte[] readBuffer = new byte[this.port.getDeviceReadBufferSize()];
		this.port.readBytes(readBuffer, readBuffer.length);
		String decodedFrame = decodeFrame(readBuffer);

		if (decodedFrame == null || decodedFrame.isEmpty()) {
			return null;
		}

		// Commas become dots, then everything but letters, digits and dots is dropped, STX
		// included; for example STX followed by " 012,345" becomes "012.345".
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

		// Without a separator, a dot is inserted after the first two characters, so "012345"
		// becomes "01.2345" and yields 1.2345; substring(0, 2) needs at least two characters.
		if (!value.contains(".")) {
			value = String.format("%s.%s", value.substring(0, 2), value.substring(2));
		}

		return new BigDecimal(value).doubleValue();
	}

	@Override
	public boolean endConnection() {
		// Closing is attempted only while the port is open, so an already closed port still
		// reports success.
		this.port.removeDataListener();

		return !this.port.isOpen() || this.port.closePort();
	}

	@Override
	public boolean configure(BalanceConfig config) {
		return false;
	}

	@Override
	public List<BalanceConfig> list() {
		List<String> fields = Arrays.asList("name", "description", "deviceID", "manufacturer", "service", "PNPDeviceID");
		// Each matching device becomes a block of "key : value" lines from format-list, holding
		// the listed fields plus the parent device ID, with a blank line between blocks.
		String script = "Get-wmiObject -class Win32_USBControllerDevice | %{[wmi]($_.Dependent)} | Where-Object { $_.deviceID -match 'USB00*' } |  ForEach-Object {[PSCustomObject]@{\n"
				+ fields.stream().map(field -> field + " = $_." + field).collect(Collectors.joining("\n"))
				+ "\nparent = (Get-PnpDeviceProperty -InstanceId $_.PNPDeviceID -KeyName DEVPKEY_Device_Parent).Data\n}}| format-list";
		String output = null;

		try {
			output = BalanceUtils.execute("powershell.exe", script);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If PowerShell fails, the output is empty, and only the jSerialComm ports are returned.
		if (output == null) {
			output = "";
		}

		List<JsonObject> objects = new ArrayList<>();

		Arrays.stream(output.trim().split("\n\n")).forEach(block -> {
			if (block.replaceAll("\n", "").trim().isEmpty()) {
				return;
			}

			JsonObject object = new JsonObject();

			Arrays.stream(block.split("\n")).forEach(property -> addPropertyFromLine(object, property));

			String id = BalanceUtils.getString(object, "deviceID");

			// The port label is the text after the last '&' in deviceID, kept only when it is six
			// characters and starts with USB; for example "...&USB001" gives "USB001".
			if (id != null && id.lastIndexOf("&") != -1) {
				String portLabel = id.substring(id.lastIndexOf("&") + 1);

				if (portLabel.length() == 6 && portLabel.startsWith("USB")) {
					object.addProperty("port", portLabel);
				}
			}

			String parent = BalanceUtils.getString(object, "parent", "").toUpperCase();
			String name = BalanceUtils.getString(object, "name", "").toUpperCase();

			// The first Manufacturer in enum order wins. It matches when its vendor label appears
			// in parent, its display name appears in name, or any of its models' labels appears in
			// name.
			Arrays.stream(Manufacturer.values())
					.filter(m -> {
						if (parent.contains(m.getVendorIdLabel())) {
							return true;
						}

						if (name.contains(m.getDisplayName())) {
							return true;
						}

						return Arrays.stream(Model.values()).anyMatch(model -> model.getManufacturer() == m && name.contains(model.getLabel()));
					})
					.findFirst()
					.ifPresent(m -> object.addProperty("manufacturer_enum", m.getDisplayName()));

			objects.add(object);
		});

		List<BalanceConfig> configs = new ArrayList<>();

		for (JsonObject object : objects) {
			BalanceConfig config = new BalanceConfig();
			// The enum match from the WMI text is preferred, and the raw manufacturer field is the
			// fallback.
			Manufacturer manufacturer = Manufacturer.fromDisplayName(BalanceUtils.getString(object, "manufacturer_enum"));

			if (manufacturer == null) {
				manufacturer = Manufacturer.fromDisplayName(BalanceUtils.getString(object, "manufacturer"));
			}

			config.setManufacturer(manufacturer);
			config.setModel(Model.fromLabel(BalanceUtils.getString(object, "model")));
			config.setPort(BalanceUtils.getString(object, "name"));
			config.setBaudRate(BalanceUtils.getInteger(object, "baudrate"));
			config.setLabel(BalanceUtils.getString(object, "port"));
			config.setParity(BalanceUtils.getInteger(object, "parity"));
			config.setDataBits(BalanceUtils.getInteger(object, "data_bits"));
			config.setActive(BalanceUtils.getBoolean(object, "unique_par", false));
			config.setConnectionType(ConnectionType.DIRECT);
			configs.add(config);
		}

		// Every port the OS reports is added as SERIAL with its current settings, alongside the
		// DIRECT entries built above.
		for (SerialPort port : SerialPort.getCommPorts()) {
			BalanceConfig config = new BalanceConfig();
			config.setPort(port.getDescriptivePortName());
			config.setLabel(port.getSystemPortName());
			config.setBaudRate(port.getBaudRate());
			config.setParity(port.getParity());
			config.setDataBits(port.getNumDataBits());
			config.setConnectionType(ConnectionType.SERIAL);
			configs.add(config);
		}

		return configs;
	}

	/**
	 * Tests run in a fixed order: ETX at 60, CR at 21, any ETX, then fixed length; the first that
	 * holds chooses the extractor. An empty result when no STX exists makes getWeight return null.
	 */
	protected String decodeFrame(byte[] buffer) {
		String rawData = new String(buffer, StandardCharsets.UTF_8);

		int stxIndex = rawData.indexOf(this.stxChar);

		if (stxIndex == -1) {
			return "";
		}

		String frame = rawData.substring(stxIndex);

		if (this.isLongFrame(frame)) {
			return this.extractFrameValue(frame);
		} else if (this.isShortFrame(frame)) {
			return this.extractShortValue(frame);
		} else if (this.containsEtx(frame)) {
			return this.extractAfterStx(frame);
		} else if (this.isFixedLengthFrame(frame)) {
			return this.extractValueAtOffset(frame);
		}

		return this.extractBetweenStxCr(frame);
	}

	protected boolean isLongFrame(String frame) {
		return frame.length() > 60 && frame.charAt(0) == this.stxChar && frame.charAt(60) == this.etxChar;
	}

	protected boolean isShortFrame(String frame) {
		// For a short frame, extractShortValue returns six characters starting two past the last
		// STX; with STX at 0 these are characters 2 to 7.
		return frame.length() > 21 && frame.charAt(21) == this.crChar;
	}

	protected boolean containsEtx(String frame) {
		return frame.indexOf(this.etxChar) > -1;
	}

	protected boolean isFixedLengthFrame(String frame) {
		// A frame is fixed length when STX is at 0 and CR at 17, or when CR lies 16 characters
		// after the first STX. A missing CR is counted as one past the end.
		if (frame.length() > 17 && frame.charAt(0) == this.stxChar && frame.charAt(17) == this.crChar) {
			return true;
		}

		int stxPosition = frame.indexOf(this.stxChar);

		int crPosition = frame.indexOf(this.crChar, stxPosition);

		if (crPosition == -1) {
			crPosition = frame.length() + 1;
		}

		int endPosition = crPosition - stxPosition;

		return endPosition == 16;
	}

	protected String extractShortValue(String frame) {
		int startPosition = frame.lastIndexOf(this.stxChar);
		int endPosition = startPosition;

		return frame.substring(endPosition + 2, endPosition + 8);
	}

	public String extractAfterStx(String frame) {
		int startPosition = frame.lastIndexOf(this.stxChar);
		int endPosition = frame.lastIndexOf(this.etxChar);

		if (startPosition < 0) {
			startPosition = 0;
		}

		if (endPosition < startPosition) {
			endPosition = frame.length();
		}

		// Any ETX found after the start is replaced by the frame length, so the result runs from
		// the last STX to the end, ETX included.
		endPosition = endPosition > startPosition ? frame.length() : endPosition;

		return frame.substring(startPosition, endPosition);
	}

	public String extractBetweenStxCr(String frame) {
		int startPosition = frame.lastIndexOf(this.stxChar);
		int endPosition = frame.lastIndexOf(this.crChar);

		if (startPosition < 0) {
			startPosition = 0;
		}

		// With no CR, or a CR before the last STX, the slice runs to the end of the frame.
		if (endPosition < startPosition) {
			endPosition = frame.length();
		}

		return frame.substring(startPosition, endPosition);
	}

	protected String extractFrameValue(String frame) {
		int startPosition = frame.lastIndexOf(this.stxChar);
		// Takes six characters starting six after the last STX; with STX at 0 these are characters
		// 6 to 11.
		return frame.substring(startPosition + 6, startPosition + 12);
	}

	public String extractValueAtOffset(String frame) {
		int startPosition = frame.lastIndexOf(this.stxChar);
		int endPosition = frame.lastIndexOf(this.crChar);

		if (endPosition < startPosition) {
			endPosition = frame.length();
		}

		// Slices from the last STX to the last CR, then keeps characters 4 to 9 of that slice.
		return frame.substring(startPosition, endPosition).substring(4, 10);
	}

	public void addPropertyFromLine(JsonObject object, String line) {
		// Splitting on the first colon only keeps values that contain colons whole. A blank value
		// is stored as null, and for WorkOffline and Shared a null becomes false through
		// Boolean.valueOf.
		String[] parts = line.split(":", 2);

		if (parts.length < 1) {
			return;
		}

		String key = parts[0].trim();
		String value = parts.length > 1 && !parts[1].trim().isEmpty() ? parts[1].trim() : null;

		if ("WorkOffline".equals(key) || "Shared".equals(key)) {
			object.addProperty(key, Boolean.valueOf(value));
		} else {
			object.addProperty(key, value);
		}
	}

}
