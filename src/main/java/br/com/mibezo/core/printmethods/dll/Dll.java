package br.com.mibezo.core.printmethods.dll;

import br.com.mibezo.core.Printer;
import br.com.mibezo.core.PrinterConstants;
import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.enums.Manufacturer;
import br.com.mibezo.core.exceptions.ClosePrinterException;
import br.com.mibezo.core.exceptions.OpenPrinterException;
import br.com.mibezo.core.exceptions.PrintException;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.nio.charset.StandardCharsets;

/**
 * Impressão pela biblioteca do fabricante (API da MP2032: IniciaPorta, ComandoTX, FechaPorta),
 * carregada com JNA a partir de {@link PrinterConstants}.
 */
public class Dll implements Printer {

	public interface PrinterLibrary extends Library {
		int IniciaPorta(String port);

		int ComandoTX(byte[] command, int length);

		int FechaPorta();
	}

	private PrinterLibrary library;

	@Override
	public void start(PrinterDevice device) throws Exception {
		try {
			library = Native.load(libraryPath(Manufacturer.parse(device.resolveManufacturer())), PrinterLibrary.class);
		} catch (UnsatisfiedLinkError e) {
			throw new OpenPrinterException();
		}
		if (library.IniciaPorta(device.getPort()) != 1) {
			throw new OpenPrinterException();
		}
	}

	@Override
	public void print(String data) throws Exception {
		byte[] command = data.getBytes(StandardCharsets.ISO_8859_1);
		if (library.ComandoTX(command, command.length) != 1) {
			throw new PrintException();
		}
	}

	@Override
	public void close() throws Exception {
		if (library.FechaPorta() != 1) {
			throw new ClosePrinterException();
		}
	}

	private static String libraryPath(Manufacturer manufacturer) throws OpenPrinterException {
		switch (manufacturer) {
			case BEMATECH:
				return PrinterConstants.BEMATECH_LIBRARY;
			case DARUMA:
				return PrinterConstants.DARUMA_LIBRARY;
			case EPSON:
				return PrinterConstants.EPSON_LIBRARY;
			case SWEDA:
				return PrinterConstants.SWEDA_LIBRARY;
			default:
				throw new OpenPrinterException();
		}
	}
}
