/*
 * Prints through a serial port with jSerialComm and, on Windows, can register such a port as a
 * shared printer. start opens the port whose system name equals the device's port, print writes
 * ISO-8859-1 bytes, and close flushes and closes the stream and then the port. list and config do
 * not need an open port.
 */
package br.com.mibezo.core.printmethods;

import br.com.mibezo.core.Printer;
import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.PrintUtils;
import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.CommunicationType;
import br.com.mibezo.core.exceptions.ClosePrinterException;
import br.com.mibezo.core.exceptions.OpenPrinterException;

import com.fazecast.jSerialComm.SerialPort;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Serial implements Printer {

	private SerialPort port;
	private OutputStream output;
	
	@Override
	public void start(PrinterDevice device) throws Exception {
		// Porta de comunicação
		for (SerialPort port : SerialPort.getCommPorts()) {
			// Only the first port with a matching system name is opened. If none matches, output
			// stays null and OpenPrinterException is thrown below.
			if(!device.getPort().equals(port.getSystemPortName()))
				continue;
			
			if(!port.openPort()) {
				throw new OpenPrinterException();
			}
			
			this.port = port;
			output = port.getOutputStream();
			break;
		}
		if (output == null) {
			throw new OpenPrinterException();
		}
	}

	@Override
	public void print(String data) throws Exception {
		output.write(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void close() throws Exception {
		output.flush();
		output.close();
		// If closePort returns false, ClosePrinterException is thrown, after the stream has
		// already been closed.
		if(!port.closePort()) {
			throw new ClosePrinterException();
		}
	}
	
	@Override
	public List<PrinterDevice> list() {
		List<PrinterDevice> devices = new ArrayList<>();
		for (SerialPort port : SerialPort.getCommPorts()) {
			if(port.getBaudRate() == 0)
				continue;
			
			PrinterDevice device = new PrinterDevice();
			device.setName(port.getPortDescription());
			device.setPort(port.getSystemPortName());
			device.setCommunicationType(CommunicationType.SERIAL.name());
			devices.add(device);
		}
		return devices;
	}
	
	/**
	 * No Windows, instala a porta serial como impressora compartilhada e passa a usá-la como DIRECT
	 */
	@Override
	public void config(PrinterDevice device) throws Exception {
		// Returns without change unless PrintUtils.isWindows is true, the port is set and there is
		// a name or a manufacturer; the manufacturer stands in for a missing name.
		if(!PrintUtils.isWindows()) {
			return;
		}
		if(device.getPort() == null || device.getPort().isEmpty()) {
			return;			
		}
		if((device.getName() == null || device.getName().isEmpty()) && (device.getManufacturer() == null || device.getManufacturer().isEmpty())) {
			return;
		}
		if(device.getName() == null || device.getName().isEmpty()) {
			device.setName(device.getManufacturer());
		}
		
		PowerShell ps = new PowerShell();
		String name = device.getName();
		String port = device.getPort() + ":";
		// Registers the port, with a colon added (COM3 becomes "COM3:"), as a shared printer. On
		// any failure it retries once with a random suffix such as "_417", and a second failure
		// propagates. The device then switches to the share's \\localhost path with DIRECT and
		// ESCPOS.
		try {
			ps.addPrinter(port, name, true);			
		}
		catch (Exception e) {
			e.printStackTrace();
			name += "_" + new Random().nextInt(999);
			ps.addPrinter(port, name, true);
		}
		
		device.setPort("\\\\localhost\\" + name);
		device.setCommunicationType(CommunicationType.DIRECT.name());
		device.setCommandSet(CommandSet.ESCPOS.name());
	}
}
