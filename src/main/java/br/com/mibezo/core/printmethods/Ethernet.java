/*
 * Connects to network printers over TCP and discovers them on the local network. start opens a
 * socket to a host:port string, print writes ISO-8859-1 bytes to it and close flushes and closes
 * it, so calls on one instance must follow that order. list runs two UDP broadcast probes and a
 * TCP scan of nearby addresses in background threads, waits briefly and then merges what the
 * threads have collected.
 */
package br.com.mibezo.core.printmethods;

import br.com.mibezo.core.PrinterConstants;
import br.com.mibezo.core.Printer;
import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.CommunicationType;
import br.com.mibezo.core.enums.Manufacturer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ethernet implements Printer {

	private Socket socket;
	private OutputStream output;
		
	@Override
	public void start(PrinterDevice device) throws Exception {
		socket = new Socket();
		String [] splter = device.getPort().split(":");
		socket.connect(new InetSocketAddress(splter[0], Integer.parseInt(splter[1])), device.getTimeout());
		output = socket.getOutputStream();
	}
	
	@Override
	public void print(String data) throws IOException {
		output.write(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void close() throws Exception {
		// Flushes first, then closes the socket, which also closes its output stream.
		output.flush();
		socket.close();
	}
	
	@Override
	public List<PrinterDevice> list() {
		// This is a CopyOnWriteArrayList because background threads add to it while this thread
		// later filters it.
		List<PrinterDevice> devices = new CopyOnWriteArrayList<>();
    	
		new Thread(() -> {
    		try (DatagramSocket c = new DatagramSocket(5001)) {
    			c.setBroadcast(true);
    			c.setSoTimeout(1000);
    			InetAddress address = InetAddress.getByName("255.255.255.255");
				
    			// Sends one broadcast for each element of this five-element list, then reads
    			// replies until a receive times out after one second. The timeout exception ends
    			// that attempt, and each reply becomes a BEMATECH device whose port is the
    			// sender's address.
    			Arrays.asList(new String[] { "", "", "", "", "" })
    			.forEach(x -> {
    				try {
				    	DatagramPacket packet = new DatagramPacket(x.getBytes(),  x.length(), address, 1460);
						c.send(packet);
						while(true) {
							c.receive(packet);
							PrinterDevice device = new PrinterDevice();
							device.setName(Manufacturer.BEMATECH.name());
							device.setNetworkPort(PrinterConstants.DEFAULT_PORT.toString());
							device.setManufacturer(Manufacturer.BEMATECH.name());
							device.setPort(packet.getAddress().getHostAddress());
							device.setNetworkPort(PrinterConstants.DEFAULT_PORT.toString());
							device.setCommandSet(CommandSet.ESCBEMA.name());
							devices.add(device);
						}
    				}
    				catch (Exception ex) { }
    			});
    		}
    		catch (Exception ex) { }
    	}).start();
		
		new Thread(() -> {
    		try (DatagramSocket c = new DatagramSocket(60924)) {
    			c.setBroadcast(true);
    			c.setSoTimeout(1000);
    			InetAddress address = InetAddress.getByName("255.255.255.255");
    			
    			String x = "";
		    	DatagramPacket packet = new DatagramPacket(x.getBytes(), x.length(), address, 3289);
				c.send(packet);
				while(true) {
					c.receive(packet);
					PrinterDevice device = new PrinterDevice();
					device.setName(Manufacturer.EPSON.name());
					device.setManufacturer(Manufacturer.EPSON.name());
					device.setPort(packet.getAddress().getHostAddress());
					device.setNetworkPort(PrinterConstants.DEFAULT_PORT.toString());
					device.setCommunicationType(CommunicationType.DIRECT.name());
					device.setCommandSet(CommandSet.ESCPOS.name());
					devices.add(device);
				}
    		}
    		catch (Exception ex) { }
    	}).start();
		
		List<PrinterDevice> devices2 = new CopyOnWriteArrayList<>();
		new Thread(() -> {
			String ip = getIpAddress();
			if(ip == null)
				return;
			ip = ip.substring(0, ip.lastIndexOf(".") + 1);
			for(int i = 1; i < 255; i++) {
				String host = ip + i;
				new Thread(() -> {
					try (Socket s = new Socket()) {
	        			s.connect(new InetSocketAddress(host, PrinterConstants.DEFAULT_PORT), 1000);
	        			PrinterDevice device = new PrinterDevice();
	        			device.setPort(host);
						device.setName(host);
						device.setNetworkPort(PrinterConstants.DEFAULT_PORT.toString());
						device.setCommunicationType(CommunicationType.DIRECT.name());
						devices2.add(device);
					}
	        		catch (Exception ex) { }
				}).start();
			}
    	}).start();
		
		// Waits 600 ms, which is shorter than the one-second timeouts, and then works on whatever
		// has arrived. Threads that finish later still add to the lists, but the returned list is
		// a copy taken below.
		try { Thread.sleep(600); } catch (InterruptedException e) { e.printStackTrace(); }
		// Keeps a broadcast reply only if its address also accepted a TCP connection, then drops
		// scan hits already covered. For example, broadcast .10 and .20 with scan hits .10 and .30
		// yield the broadcast entry for .10 and the scan entry for .30.
		devices.removeIf(x -> !devices2.stream().anyMatch(y -> x.getPort().equals(y.getPort())));
		devices2.removeIf(x -> devices.stream().anyMatch(y -> x.getPort().equals(y.getPort())));
		devices.addAll(devices2);
		
		return new ArrayList<>(devices);
	}

	/**
	 * Returns the first IPv4 address on an interface that is up and not loopback, virtual or
	 * point-to-point. It returns null if there is none or if enumeration throws; the exact-class
	 * check skips IPv6 addresses.
	 */
	private String getIpAddress() {
		try {
			String ip;
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while(networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				if(!networkInterface.isLoopback() && networkInterface.isUp() && !networkInterface.isVirtual() && !networkInterface.isPointToPoint()) {
					Enumeration<InetAddress> nias = networkInterface.getInetAddresses();
					while(nias.hasMoreElements()) {
					    InetAddress ia= nias.nextElement();
					    ip = ia.getHostAddress();
					    if(Inet4Address.class == ia.getClass())
					    	return ip;
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
