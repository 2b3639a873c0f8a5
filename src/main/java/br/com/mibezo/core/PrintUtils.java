package br.com.mibezo.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;

/**
 * Utilitários da biblioteca de impressão (sem dependência do servidor).
 */
public class PrintUtils {

    private static final String IP_PATTERN = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";

    public static boolean isIpAddress(String value) {
        return value != null && value.matches(IP_PATTERN);
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").trim().toLowerCase().startsWith("windows");
    }

    public static String getString(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static JsonObject parseJsonObject(String text) {
        return text == null ? null : JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Gera a imagem (preto e branco) de um código de barras ou QR code.
     */
    public static BufferedImage encodeBarcode(String content, BarcodeFormat format, int width, int height) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }
}
