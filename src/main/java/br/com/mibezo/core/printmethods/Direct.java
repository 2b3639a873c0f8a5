/*
 * Sends print data by opening the device's port string as a file path and writing each string as
 * ISO-8859-1 bytes. start must run before print and close, and the file is opened without append.
 */
package br.com.mibezo.core.printmethods;

import br.com.mibezo.core.Printer;
import br.com.mibezo.core.PrinterDevice;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class Direct implements Printer{

	private FileOutputStream output;
	
	@Override
	public void start(PrinterDevice device) throws Exception {
		output = new FileOutputStream(device.getPort());
	}

	@Override
	public void print(String data) throws Exception {
		output.write(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void close() throws Exception {
		output.close();
	}
}
