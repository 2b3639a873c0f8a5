/*
 * Runs powershell.exe commands that add, share and list Windows printers through WMI. Each method
 * builds a command string, starts it with Runtime.exec, closes the process's standard input and
 * reads standard output before standard error. The list methods parse format-list output into one
 * JsonObject per block through addField and then map each block to a PrinterDevice. escape and
 * escapeWql quote the values placed inside string literals in the command.
 */
package br.com.mibezo.core.printmethods;

import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.PrintUtils;
import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.CommunicationType;
import br.com.mibezo.core.enums.Manufacturer;
import br.com.mibezo.core.exceptions.InvalidParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PowerShell {

	/**
	 * 
	 * @param port Porta de comunicação Exemplo LPTX1:
	 * @param name Recebe o nome da instalação
	 * @param share Compartilha a impressora
	 * @throws IOException
	 */
	public void addPrinter(String port, String name, boolean share) throws IOException {
		// Creates a Win32_Printer with the Generic / Text Only driver on the given port and with
		// name as its device ID. When share is true, name also becomes the share name and the
		// printer is marked shared.
		String cmd = String.format("powershell.exe $print=[WMICLASS]'Win32_Printer';$p=$print.createInstance();$p.DriverName='Generic / Text Only';$p.PortName='%s';$p.DeviceID='%s';%s$p.put()", 
				escape(port), escape(name), share ? String.format("$p.ShareName='%s';$p.Shared=1;", escape(name)) : "");
		Process process = Runtime.getRuntime().exec(cmd);
		process.getOutputStream().close();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while((line = bufferedReader.readLine()) != null)
			System.out.println(line);
		bufferedReader.close();
		// Standard output is only echoed to the console, and success is judged by standard error
		// alone. Its lines are joined without separators and thrown as an IOException when they
		// are not blank.
		StringBuilder builder = new StringBuilder();
		bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		while((line = bufferedReader.readLine()) != null)
			builder.append(line);
		bufferedReader.close();
		line = builder.toString();
		if(!line.trim().isEmpty()) {
			throw new IOException(line);
		}
	}
	
	public void setConfigPrinter(String name, String newName) throws Exception {
		// Shares the printer whose Name equals name under newName. The WQL filter is built with
		// escapeWql first, and then the whole filter goes through escape because it sits inside a
		// single-quoted PowerShell literal.
		String cmd = String.format("powershell.exe $p=Get-WmiObject -Class Win32_Printer -Filter '%s'; $p.ShareName = '%s'; $p.Shared = 1; $p.put()", escape("Name='" + escapeWql(name) + "'"), escape(newName));
		Process process = Runtime.getRuntime().exec(cmd);
		process.getOutputStream().close();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while((line = bufferedReader.readLine()) != null)
			System.out.println(line);
		bufferedReader.close();
		StringBuilder builder = new StringBuilder();
		bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		while((line = bufferedReader.readLine()) != null)
			builder.append(line);
		bufferedReader.close();
		line = builder.toString();
		if(!line.trim().isEmpty()) {
			throw new IOException(line);
		}
	}

	/**
	 * Lista todas as impressoras do sistema
	 * @return lista de dispositivos encontrados
	 * @throws IOException 
	 */
	public List<PrinterDevice> listPrintersWindows() throws IOException {
		String cmd = "powershell.exe get-wmiObject -class win32_printer -Namespace \"root\\cimv2\" |  Select-Object -Propert  "
				+ "Name,Status,WorkOffline,PortName,Shared,ShareName,DriverName,Comment,PrinterState,PrinterStatus,DetectedErrorState,ExtendedPrinterStatus"
				+ "| format-list";
		Process process = Runtime.getRuntime().exec(cmd);
		process.getOutputStream().close();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	
		JsonArray array = new JsonArray();
		String ln;
		while ((ln = bufferedReader.readLine()) != null) {
			// format-list prints one block of Key : Value lines per printer, with blank lines
			// between blocks. Blank lines are skipped here, and the inner loop reads up to the
			// next blank line, so each block becomes one JsonObject.
			if(ln.trim().isEmpty()) {
				continue;
			}
			
			JsonObject json = new JsonObject();
			addField(json, ln);
			while((ln = bufferedReader.readLine()) != null && !ln.trim().isEmpty()) { addField(json, ln); }
			
			if(json.size() > 0) {
				array.add(json);
			}
		}		
		bufferedReader.close();
		process.getErrorStream().close();
		
		List<PrinterDevice> devices = new ArrayList<>();
		array.forEach(x -> {
			JsonObject json = x.getAsJsonObject();
			String driverName = PrintUtils.getString(json, "DriverName");
			String portName = PrintUtils.getString(json, "PortName"); 
			if(portName != null && !portName.isEmpty()) {
				// Drops everything from the last colon on, so "LPT1:" becomes "LPT1".
				int index = portName.lastIndexOf(":");
				if(index != -1) {
					portName = portName.substring(0, index);
				}
			}
			
			// Skips printers that use these three Microsoft drivers, and below, those whose port
			// is SHRFAX, PORTPROMPT or empty. A null port is not in that list, so it passes.
			if(Arrays.asList("Microsoft XPS Document Writer", "Microsoft Shared Fax Driver", "Microsoft Software Printer Driver").contains(driverName)) {
				return;
			}
			
			if(Arrays.asList("SHRFAX", "", "PORTPROMPT").contains(portName)) {
				return;
			}
			
			PrinterDevice device = new PrinterDevice();
			device.setName(PrintUtils.getString(json, "Name"));
			
			if(portName != null && !portName.isEmpty()) {
				// A port that PrintUtils.isIpAddress accepts becomes a DIRECT device on network
				// port 9100. Otherwise a non-empty ShareName gives the path \\localhost\ShareName,
				// also DIRECT. If neither applies, the device falls back to SPOOLER when
				// hasCommunicationType reports none set.
				if(PrintUtils.isIpAddress(portName)) {
					device.setPort(portName);
					device.setNetworkPort("9100");
					device.setCommunicationType(CommunicationType.DIRECT.toString());
				}
			}
			
			if(device.getPort() == null) {
				String shareName = PrintUtils.getString(json, "ShareName");
				if(shareName != null && !shareName.isEmpty()) {
					device.setPort("\\\\localhost\\" + shareName);
					device.setCommunicationType(CommunicationType.DIRECT.toString());
				}
			}
			
			device.setCommandSet("ESCPOS");
			if(!device.hasCommunicationType()) {
				device.setCommunicationType(CommunicationType.SPOOLER.toString());
			}
			
			JsonObject params = new JsonObject();
			params.addProperty("PORT_WINDOWS", portName);
			device.setParams(params);
			devices.add(device);
		});
		
		return devices;
	}
	
	public List<PrinterDevice> listUsbDevicesWindows() throws IOException {
		String cmd = "powershell.exe get-wmiObject -class Win32_USBControllerDevice | %{[wmi]($_.Dependent)} | Select-Object  "
				+ "name,description,deviceID,manufacturer,service"
				+ "| format-list";
		Process process = Runtime.getRuntime().exec(cmd);
		process.getOutputStream().close();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	
		JsonArray array = new JsonArray();
		String ln;
		while ((ln = bufferedReader.readLine()) != null) {
			if(ln.trim().isEmpty()) {
				continue;
			}
			
			JsonObject json = new JsonObject();
			addField(json, ln);
			while((ln = bufferedReader.readLine()) != null && !ln.trim().isEmpty()) { addField(json, ln); }
			
			if(json.size() > 0) {
				array.add(json);
			}
		}
		
		bufferedReader.close();
		StringBuilder builder = new StringBuilder();
		bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		while((ln = bufferedReader.readLine()) != null)
			builder.append(ln);
		bufferedReader.close();
		ln = builder.toString();
		// Unlike listPrintersWindows, any non-blank standard error text here aborts the whole
		// listing with an IOException before any device is built.
		if(!ln.trim().isEmpty()) {
			throw new IOException(ln);
		}
				
		process.getErrorStream().close();
		
		List<PrinterDevice> devices = new ArrayList<>();
		array.forEach(x -> {
			JsonObject json = x.getAsJsonObject();
			String deviceId = PrintUtils.getString(json, "deviceID"); 
			if(deviceId == null || deviceId.isEmpty()) {
				return;
			}
			
			if(!deviceId.contains("USBPRINT")) {
				return;
			}
			
			// The text after the last ampersand becomes the port, and it is kept only if it starts
			// with USB; for example, a device ID ending in "&0&USB001" gives "USB001".
			String port = deviceId.substring(deviceId.lastIndexOf("&") + 1);
			if(!port.startsWith("USB")) {
				return;
			}
			
			String name = PrintUtils.getString(json, "name");
			if(deviceId.contains("UNKNOWNPRINTER") && name != null) {
				// Names containing NENHUMA or UNKNOW in any letter case are replaced by
				// "IMPRESSORA " plus a random number from 0 to 998.
				if(name.toUpperCase().contains("NENHUMA") || name.toUpperCase().contains("UNKNOW")) {
					name = "IMPRESSORA " + new Random().nextInt(999);
				}
			}
			
			PrinterDevice device = new PrinterDevice();
			device.setName(name);
			device.setPort(port);
			
			// Manufacturer.parse is tried first on the upper-cased WMI manufacturer field. If that
			// field is missing or not recognized, it is tried on the first word of the name, as
			// written, and the device gets a manufacturer only if one of the two parses succeeds.
			String manufacturer = PrintUtils.getString(json, "manufacturer");
			if(manufacturer != null && !manufacturer.isEmpty()) {
				try {
					manufacturer = Manufacturer.parse(manufacturer.toUpperCase()).toString();
				}
				catch (InvalidParameterException e) {
					e.printStackTrace();
					manufacturer = null;
				}
			}
			if((manufacturer == null || manufacturer.isEmpty()) && name != null && !name.isEmpty()) {
				try {
					// Primeira palavra do nome (ou o nome inteiro, se não houver espaço)
					int space = name.indexOf(" ");
					manufacturer = Manufacturer.parse(name.substring(0, space == -1 ? name.length() : space)).toString();
				}
				catch(InvalidParameterException ex) {
					ex.printStackTrace();
				}
			}
			
			if(manufacturer != null && !manufacturer.isEmpty()) {
				device.setManufacturer(manufacturer);
			}
			
			device.setCommandSet(CommandSet.ESCPOS.name());
			device.setCommunicationType(CommunicationType.USB.name());
			devices.add(device);
		});
		
		return devices;
	}
	
	private void addField(JsonObject json, String str) {
		// Splits on the first colon only, so "PortName : COM1:" gives the key PortName and the
		// value COM1:. Both parts are trimmed, and a blank or missing value is stored as null.
		String[] nameValue = str.split(":", 2);
		if(nameValue.length < 1) {
			return;
		}
		
		String name = nameValue[0].trim();
		String value = nameValue.length > 1 && !nameValue[1].trim().isEmpty() ? nameValue[1].trim() : null;
		
		// WorkOffline and Shared are stored as booleans through Boolean.valueOf, which is true
		// only for "true" in any letter case, so a null value becomes false.
		if("WorkOffline".equals(name) || "Shared".equals(name)) {
			json.addProperty(name, Boolean.valueOf(value));
		}
		else {
			json.addProperty(name, value);			
		}
	} 
	
	/**
	 * Duplica aspas simples para uso seguro dentro de literais entre aspas simples do PowerShell
	 */
	private String escape(String value) {
		// For example, it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Escapa barras invertidas e aspas simples para uso dentro de literais de string da WQL
	 */
	private String escapeWql(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a'b becomes a\'b, and a\b becomes a\\b.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
