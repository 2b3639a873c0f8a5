package br.com.mibezo;

import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.PrinterManager;
import br.com.mibezo.core.ReceiptBuilder;

public class Main {
	public static void main(String[] args) throws Exception {
		PrinterDevice printer = new PrinterDevice();
		printer.setPort(args.length > 0 ? args[0] : "192.168.0.140:9100");
		printer.setManufacturer("EPSON");
		printer.setCommunicationType("DIRECT");
		ReceiptBuilder builder = new ReceiptBuilder().initPrinter(printer);

		builder.startDocument();

		// BOLD LARGE
		builder.textLine("-")
			.boldLarge()
			.print();
		builder.skipLine();

		// FONT 0
		builder.textLine("-")
			.setFont(0)
			.setSize(0)
			.print();
		builder.skipLine();

		// FONT 1
		builder.textLine("-")
			.setFont(1)
			.setSize(0)
			.print();
		builder.skipLine();

		// FONT 2
		builder.textLine("-")
			.setFont(2)
			.setSize(0)
			.print();
		builder.skipLine();

		// FONT 3
		builder.textLine("-")
			.setFont(3)
			.setSize(0)
			.print();
		builder.skipLines(5);

		// FONT 0, SIZE 1
		builder.textLine("-")
			.setFont(0)
			.setSize(1)
			.print();
		builder.skipLine();

		// FONT 1, SIZE 1
		builder.textLine("-")
			.setFont(1)
			.setSize(1)
			.print();
		builder.skipLine();

		// FONT 2, SIZE 1
		builder.textLine("-")
			.setFont(2)
			.setSize(1)
			.print();
		builder.skipLine();

		// FONT 3, SIZE 1
		builder.textLine("-")
			.setFont(3)
			.setSize(1)
			.print();
		builder.skipLines(5);

		// FONT 0, SIZE 2
		builder.textLine("-")
			.setFont(0)
			.setSize(2)
			.print();
		builder.skipLine();

		// FONT 1, SIZE 2
		builder.textLine("-")
			.setFont(1)
			.setSize(2)
			.print();
		builder.skipLine();

		// FONT 2, SIZE 2
		builder.textLine("-")
			.setFont(2)
			.setSize(2)
			.print();
		builder.skipLine();

		// FONT 3, SIZE 2
		builder.textLine("-")
			.setFont(3)
			.setSize(2)
			.print();
		builder.skipLines(5);

		// FONT 0, SIZE 3
		builder.textLine("-")
			.setFont(0)
			.setSize(3)
			.print();
		builder.skipLine();

		// FONT 1, SIZE 3
		builder.textLine("-")
			.setFont(1)
			.setSize(3)
			.print();
		builder.skipLine();

		// FONT 2, SIZE 3
		builder.textLine("-")
			.setFont(2)
			.setSize(3)
			.print();
		builder.skipLine();

		// FONT 3, SIZE 3
		builder.textLine("-")
			.setFont(3)
			.setSize(3)
			.print();
		builder.skipLines(5);

		builder.partialCut();
		builder.skipLines(5);

		builder.endDocument();

		printer.setText(builder.getBuffer());
		new PrinterManager(300L, 50D, 60D, System.out::println).enqueue(printer);
	}
}
