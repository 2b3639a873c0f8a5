/*
 * Holds a prebuilt image and the top-left X and Y where ReceiptRenderer.render draws it.
 * placeImage creates one for each image and queues it.
 */
package br.com.mibezo.core.render;

import java.awt.image.BufferedImage;

/**
 * Uma imagem pré-renderizada a ser desenhada em uma coordenada específica.
 */
public class PlacedImage {
    private final BufferedImage image;
    private final Integer x;
    private final Integer y;

    public PlacedImage(BufferedImage image, Integer x, Integer y) {
        this.image = image;
        this.x = x;
        this.y = y;
    }

    public BufferedImage getImage() {
        return image;
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }
}
