package br.com.mibezo.core.label;

import com.google.gson.annotations.SerializedName;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ImageElement {

	@SerializedName(value = "x")
	private Integer posX;
	@SerializedName(value = "y")
	private Integer posY;
	@SerializedName(value = "image")
	private String image;

	public Integer getPosX() {
		return posX;
	}
	public void setX(Integer posX) {
		this.posX = posX;
	}
	public Integer getPosY() {
		return posY;
	}
	public void setY(Integer posY) {
		this.posY = posY;
	}
	public void setImage(String base64) {
		this.image = base64;
	}

	/**
	 * Decodifica a imagem recebida em base64.
	 */
	public BufferedImage getImage() {
		try {
			return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
