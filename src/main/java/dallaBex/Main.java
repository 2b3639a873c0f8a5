/*
 * Runs a GERTEC device whose lookup prints each barcode and returns an empty JSON object, which
 * clients receive as "#|" because optString gives empty text for missing keys; main returns, but
 * the listener thread keeps the process alive.
 */
package dallaBex;

import org.json.JSONObject;

public class Main {

    public static void main(String[] args) throws Exception {
        var dallaBex = new DallaBex("GERTEC");

        dallaBex.start(
                barcode -> {
                    System.out.println("BAR " + barcode);
                    return new JSONObject();
                });
    }

}
