package br.com.mibezo.core.printmethods;

import br.com.mibezo.core.PrintUtils;
import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.enums.CommunicationType;
import br.com.mibezo.core.enums.PrinterModel;
import br.com.mibezo.core.exceptions.OpenPrinterException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Impressora USB: os bytes vão para o dispositivo da impressora (a porta, ou o primeiro /dev/usb/lpN).
 * A lista vem do PowerShell no Windows e do sysfs no Linux, reconhecendo o modelo pelos ids USB.
 */
public class Usb extends Direct {

	@Override
	public void start(PrinterDevice device) throws Exception {
		if (device.getPort() == null || !new File(device.getPort()).exists()) {
			File[] ports = new File("/dev/usb").listFiles((dir, name) -> name.startsWith("lp"));
			if (ports == null || ports.length == 0) {
				throw new OpenPrinterException();
			}
			device.setPort(ports[0].getPath());
		}
		super.start(device);
	}

	@Override
	public List<PrinterDevice> list() {
		List<PrinterDevice> devices = new ArrayList<>();
		try {
			if (PrintUtils.isWindows()) {
				return new PowerShell().listUsbDevicesWindows();
			}
			File[] ports = new File("/sys/class/usbmisc").listFiles((dir, name) -> name.startsWith("lp"));
			for (File port : ports == null ? new File[0] : ports) {
				Path usb = port.toPath().resolve("device/..");
				PrinterDevice model = PrinterModel.findByIds(readId(usb.resolve("idVendor")), readId(usb.resolve("idProduct")));
				PrinterDevice device = new PrinterDevice();
				device.setName(model == null ? port.getName() : model.getName());
				if (model != null) {
					device.setManufacturer(model.getManufacturer());
					device.setModel(model.getModel());
					device.setCommandSet(model.getCommandSet());
				}
				device.setPort("/dev/usb/" + port.getName());
				device.setCommunicationType(CommunicationType.USB.name());
				devices.add(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devices;
	}

	private short readId(Path file) throws Exception {
		return (short) Integer.parseInt(Files.readString(file).trim(), 16);
	}
}
