/*
 * Drives one remote text display over a socket. serve shows the idle text, then polls the socket
 * every 100 ms and passes each chunk to handleInput. handleInput keeps the digits typed so far in
 * buffer and echoes them with writeScreen. A carriage return hands the buffer to the Responder,
 * shows its answer for a second, then returns to idle. open must run before any other call,
 * because every read and write uses the streams it sets.
 */
package torsario.display;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import torsario.TerminalDriver.Responder;

public class DisplayConnection {
    private final Responder listener;
    private final String idleText;
    /**
     * Public and set false by close; serve's loop ends once it is false.
     */
    public boolean running;
    private Socket socket;
    private OutputStream out;
    private InputStream in;
    private String buffer;

    public DisplayConnection(Responder listener, String idleText) {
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

    public void handleInput(String msg) {
        if(msg == null || msg.isEmpty()){
            showIdle(false);
            return;
        }
        // Only the first character is checked. The answer is shown, then showIdle(true) waits 1 s
        // and clears buffer, and the code below still runs on this same message.
        if(msg.charAt(0) == '\r' && !buffer.isEmpty()){
            writeScreen(listener.action(buffer));
            showIdle(true);
        }
        if(msg.charAt(0) == '\b'){
            if(!buffer.isEmpty()) buffer = buffer.substring(0, buffer.length() - 1);
        }
        else if(msg.charAt(0) == '\u001B'){
            buffer = "";
        }else{
            var newMsg = msg.trim();
            // Keeps only digits, so " 12a3\r" adds "123".
            buffer += newMsg.replaceAll("[^0-9]", "");
        }
        System.out.println("MESSAGE: \"" + buffer + "\"");
        if(buffer.isEmpty()) {
            showIdle(false);
        }
        else {
            writeScreen(buffer);
        }
    }

    public void showIdle(boolean wait){
        buffer = "";
        if(wait)try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        writeScreen(idleText);
    }

    // Clears the screen and writes a fixed 80-character frame; text past 16 chars moves to the next line
    public void writeScreen(String text){
        try {
            // A 19-character text becomes its first 16 characters, 24 spaces, then the last 3, so
            // the overflow starts at index 40; the loop and cut below then make it exactly 80.
            if(text.length() > 16) text = text.substring(0, 16) + "                        " + text.substring(16).trim();
            while (text.length() < 80) text = text + " ";
            text = text.substring(0, 80);
            out.write("\u001B[H\u001B[J".getBytes());
            out.flush();
            out.write(text.getBytes());
            out.flush();
        } catch (Exception e){
            e.printStackTrace();
            try {
                // A failed write closes the connection unless keep-alive is set on the socket.
                if(!socket.getKeepAlive()) close();
            } catch (SocketException e1) {
                e.printStackTrace();
            }
        }
    }

    public String readChunk() throws IOException {
        byte[] buf = new byte[1024];
        int n = in.read(buf);
        // Both -1 at end of stream and 0 yield null, which handleInput treats as a return to idle.
        if(n <= 0) return null;
        return new String(buf).substring(0, n);
    }

    public void serve() throws Exception {
        showIdle(false);
        while(running){
            try{
                Thread.sleep(100);
                handleInput(readChunk());
            }catch(Exception e){
                e.printStackTrace();
                // close also sets running false, which ends the loop; other exceptions are logged
                // and polling goes on.
                if(e instanceof IOException) close();
            }
        }
    }


}
