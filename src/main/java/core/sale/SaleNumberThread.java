/*
 * Runs once as a thread: it waits two seconds, connects to a server on local port 12000, sends a
 * request line and a blank line, then exchanges signed JSON, printing each reply; any exception is
 * printed and ends the run.
 */
package core.sale;

import core.messaging.TokenSigner;

import app.system.FormatUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.json.JSONObject;

public class SaleNumberThread extends Thread {

    @Override
    public void run() {
        try {
            FormatUtils.sleepSeconds(2L);
            Socket clientSocket = new Socket("127.0.0.1", 12000);
            DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
            DataInputStream inFromServer = new DataInputStream(clientSocket.getInputStream());


            // The request is written as one byte per character, but the reply is read with
            // readUTF, which expects a two-byte length prefix.
            outToServer.writeBytes("GET / ANDROID/1.0" + '\r' + '\n');
            outToServer.writeBytes("" + '\r' + '\n');
            outToServer.flush();

            String modifiedSentence = inFromServer.readUTF();
            System.out.println("received: " + modifiedSentence);

            JSONObject pkg = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("company", "21cd6fd7501667f7f733a5d667deee1d_1");

            pkg.put("type", "sale/number");
            pkg.put("action", "post");
            pkg.put("data", data);

            // The sale/number post package is signed by TokenSigner and sent with writeUTF
            // framing; the reply is decoded by the same class.
            outToServer.writeUTF(new TokenSigner().sign2(pkg.toString()));
            outToServer.flush();

            modifiedSentence = inFromServer.readUTF();
            System.out.println("received: " + modifiedSentence);

            String result = new TokenSigner().decodePackage(modifiedSentence);
            System.out.println("decoded: " + result);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
