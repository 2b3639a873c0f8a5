package br.com.mibezo.core.printmethods;

import br.com.mibezo.core.Printer;
import br.com.mibezo.core.PrintUtils;
import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.CommunicationType;
import br.com.mibezo.core.exceptions.OpenPrinterException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

/**
 * Impressora instalada no sistema: o documento é enviado em bytes brutos à fila de impressão
 * (javax.print) de mesmo nome que a impressora, ou que a porta.
 */
public class Spooler implements Printer {

	private PrintService service;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	static PrintService findService(PrinterDevice device) throws OpenPrinterException {
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (service.getName().equalsIgnoreCase(device.getName()) || service.getName().equalsIgnoreCase(device.getPort())) {
				return service;
			}
		}
		throw new OpenPrinterException();
	}

	@Override
	public void start(PrinterDevice device) throws Exception {
		service = findService(device);
	}

	@Override
	public void print(String data) throws Exception {
		output.write(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void close() throws Exception {
		byte[] document = output.toByteArray();
		output.reset();
		service.createPrintJob().print(new SimpleDoc(document, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
	}

	@Override
	public List<PrinterDevice> list() {
		List<PrinterDevice> devices = new ArrayList<>();
		try {
			if (PrintUtils.isWindows()) {
				return new PowerShell().listPrintersWindows();
			}
			for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
				PrinterDevice device = new PrinterDevice();
				device.setName(service.getName());
				device.setPort(service.getName());
				device.setCommandSet(CommandSet.ESCPOS.name());
				device.setCommunicationType(CommunicationType.SPOOLER.name());
				devices.add(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devices;
	}
}
