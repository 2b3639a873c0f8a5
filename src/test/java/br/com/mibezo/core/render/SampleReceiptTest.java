package br.com.mibezo.core.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class SampleReceiptTest {

    @Test
    void sampleReceiptRendersOnA576PixelRoll() {
        BufferedImage image = new SampleReceipt().getImage();

        assertEquals(576, image.getWidth());
        assertTrue(image.getHeight() > 576, "altura definida pelo conteúdo");
        int dark = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                dark += (image.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
            }
        }
        assertTrue(dark > 10000, "texto, linhas e QR code desenhados");
    }
}
