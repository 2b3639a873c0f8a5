import java.util.Scanner;

import sat.SatDevice;
import sat.SatManufacturer;

public class Main {
	
	public static void main(String args[]) {
		
		final Scanner scanner = new Scanner(System.in);
		
		System.out.println("1 - BEMATECH");
		System.out.println("2 - CONTROLID");
		System.out.println("3 - DARUMA");
		System.out.println("4 - DIMPEP");
		System.out.println("5 - ELGIN");
		System.out.println("6 - GERTEC");
		System.out.println("7 - KRYPTUS");
		System.out.println("8 - SWEDA");
		System.out.println("9 - TANCA");
		System.out.println("10 - URANO");
		System.out.println("11 - MFE");
		
		SatManufacturer manufacturer = null;
		String opcao = scanner.next();
		
		if ("1".equals(opcao)) {
			manufacturer = SatManufacturer.BEMATECH;
		}
		else if ("2".equals(opcao)) {
			manufacturer = SatManufacturer.CONTROLID;
		}
		else if ("3".equals(opcao)) {
			manufacturer = SatManufacturer.DARUMA;
		}
		else if ("4".equals(opcao)) {
			manufacturer = SatManufacturer.DIMEP;
		}
		else if ("5".equals(opcao)) {
			manufacturer = SatManufacturer.ELGIN;
		}
		else if ("6".equals(opcao)) {
			manufacturer = SatManufacturer.GERTEC;
		}
		else if ("7".equals(opcao)) {
			manufacturer = SatManufacturer.KRYPTUS;
		}
		else if ("8".equals(opcao)) {
			manufacturer = SatManufacturer.SWEDA;
		}
		else if ("9".equals(opcao)) {
			manufacturer = SatManufacturer.TANCA;
		}
		else if ("10".equals(opcao)) {
			manufacturer = SatManufacturer.URANO;
		}
		else if ("11".equals(opcao)) {
			manufacturer = SatManufacturer.MFE;
		}
		else {
			System.out.println("Fabricante invalido");
			Main.main(args);
			// the nested call already handled a valid choice
			return;
		}
		
		System.out.println("fabricante "+manufacturer);
		SatDevice sat = new SatDevice(manufacturer, null);
		sat.queryInfo();
		
	}
}
