package torsario.printer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import torsario.TerminalDriver.Responder;

public class PrinterConnection {
    private final Responder listener;
    private final String idleText;
    public boolean running;
    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private String buffer;

    public PrinterConnection(Responder listener, String idleText) {
        this.listener = listener;
        running = true;
        buffer = "";
        this.idleText = idleText;
    }

    public void open(Socket socket) throws IOException {
        this.socket = socket;
        in = new BufferedInputStream(socket.getInputStream());
        out =  new BufferedOutputStream(socket.getOutputStream());
    }

    public void close(){
        try{
            running = false;
            buffer = "";
            out.close();
            in.close();
            socket.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    // Key events from the terminal start with 0x1D; anything else resets to the idle text
    public void handleInput(String msg) {
        if(msg == null || !msg.startsWith("\u001D")) {
            showIdle();
            return;
        }
        boolean display = msg.contains("\r");

        if(!display) sendCode(0x1E);
        if(display && !buffer.isEmpty()){
            String b = new String(buffer);
            buffer = "";
            showLine(listener.action(b), false);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        if(msg.contains("\b")){
            if(!buffer.isEmpty()) buffer = buffer.substring(0, buffer.length() - 1);
        }
        else if(msg.contains("\u001B")){
            buffer = "";
        }else{
            var newMsg = msg.trim();
            buffer += newMsg.replaceAll("[^0-9]", "");
        }
        System.out.println("MESSAGE: \"" + buffer + "\"");
        if(buffer.isEmpty()) {
            showIdle();
        }
        else {
            showText(buffer);
        }
    }

    public void showIdle(){
        buffer = "";
        showText(idleText);
    }

    public void sendCodeWithReply(int code){
        sendPacket(code, null, true);
    }

    public void sendCode(int code){
        sendPacket(code, null, false);
    }

    public void showText(String text){
        showLine(text, true);
    }

    public void showLine(String text, boolean updateScreen){
        while (text.length() > 20) text = text.substring(0, 20);
        sendCodeWithReply(0x27);
        sendPacket(0x33, text, updateScreen);
    }

    // Command char, 0, payload length, 0, then the zero-padded payload
    public String buildPacket(int command, String text){
        if(text == null || text.isEmpty()){
            return "" + (char)command + '\u0000' + '\u0000' + '\u0000';
        }else{
            String text2 = text + "\u0000\u0000\u0000\u0000\u0000";
            return (char)command + "\u0000" + (char)text2.length() + "\u0000" + text2;
        }
    }

    public String sendPacket(int command, String text, boolean updateScreen){
        try{
            String packet = buildPacket(command, text);
            out.write(packet.getBytes());
            out.flush();
            if(updateScreen){
                return readReply();
            }
            return null;
        } catch (Exception e){
            e.printStackTrace();
            try {
                if(!socket.getKeepAlive()) close();
            } catch (SocketException e1) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public String readInput() throws IOException {
        byte[] buf = new byte[1024];
        int n = in.read(buf);
        if(n <= 0) return null;
        return new String(buf).substring(0, n);
    }

    // Key events arriving while waiting for a reply are handled first
    public String readReply() throws IOException {
        String result = readInput();
        if(result != null && result.startsWith("\u001D")){
            handleInput(result);
            return readReply();
        }
        else{
            return result;
        }
    }

    public void serve() throws Exception {
        sendCodeWithReply(0x03);
        showIdle();
        while(running){
            try{
                Thread.sleep(100);
                handleInput(readInput());
            }catch(IOException e){
                e.printStackTrace();
                close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


}
