package br.com.mibezo.core.printmethods;

import br.com.mibezo.core.Printer;
import br.com.mibezo.core.PrinterDevice;

import java.awt.print.PrinterJob;
import java.util.Base64;

import javax.print.PrintService;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Impressora A4 instalada no sistema: o texto é um PDF em base64 (conjunto de comandos BASE64),
 * impresso página a página com o PDFBox.
 */
public class SpoolerA4 implements Printer {

	private PrintService service;

	@Override
	public void start(PrinterDevice device) throws Exception {
		service = Spooler.findService(device);
	}

	@Override
	public void print(String data) throws Exception {
		try (PDDocument document = Loader.loadPDF(Base64.getMimeDecoder().decode(data))) {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(service);
			job.setPageable(new PDFPageable(document));
			job.print();
		}
	}

	@Override
	public void close() {
	}
}
