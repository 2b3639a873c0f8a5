/*
 * Describes a whole label as a Gson data object: page settings plus lists of text, barcode and
 * image elements, which toJson2 writes back out as JSON. When a list field is null, its getter
 * creates an empty list and stores it, so callers can add elements straight to the returned list.
 */
package br.com.mibezo.core.label;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PrintLayout {

	@SerializedName(value = "width")
	private Integer width;
	@SerializedName(value = "height")
	private Integer height;
	@SerializedName(value = "lineSpacing")
	private Integer lineSpacing;
	@SerializedName(value = "density")
	private Integer density;
	/**
	 * These Boolean flags may be null after parsing; isBackFeed and isDirection treat null as
	 * false.
	 */
	@SerializedName(value = "backFeed")
	private Boolean backFeed;
	@SerializedName(value = "direction")
	private Boolean direction;
	
	@SerializedName(value = "textLines")
	private List<TextLine> textLines;
	@SerializedName(value = "barcodeLines")
	private List<BarcodeLine> barcodeLines;
	@SerializedName(value = "imageLines")
	private List<ImageElement> imageLines;

	public Integer getWidth() {
		return width;
	}
	public void setWidth(Integer width) {
		this.width = width;
	}
	public Integer getHeight() {
		return height;
	}
	public void setHeight(Integer height) {
		this.height = height;
	}
	public Integer getLineSpacing() {
		return lineSpacing;
	}
	public void setLineSpacing(Integer lineSpacing) {
		this.lineSpacing = lineSpacing;
	}
	public Integer getDensity() {
		return density;
	}
	public void setDensity(Integer density) {
		this.density = density;
	}
	public boolean isBackFeed() {
		return backFeed != null && backFeed;
	}
	public void setBackFeed(Boolean backFeed) {
		this.backFeed = backFeed;
	}
	public boolean isDirection() {
		return direction != null && direction;
	}
	public void setDirection(Boolean direction) {
		this.direction = direction;
	}
	public List<TextLine> getTextLines() {
		if(textLines == null) {
			// The new list is stored through the setter, so later calls return the same instance
			// and anything the caller added is kept.
			setTextLines(new ArrayList<>());
		}
		return textLines;
	}
	public void setTextLines(List<TextLine> textLines) {
		this.textLines = textLines;
	}
	public List<BarcodeLine> getBarcodeLines() {
		if(barcodeLines == null) {
			setBarcodeLines(new ArrayList<>());
		}
		return barcodeLines;
	}
	public void setBarcodeLines(List<BarcodeLine> barcodeLines) {
		this.barcodeLines = barcodeLines;
	}
	public List<ImageElement> getImageLines() {
		if(imageLines == null) {
			setImageLines(new ArrayList<>());
		}
		return imageLines;
	}
	public void setImageLines(List<ImageElement> imageLines) {
		this.imageLines = imageLines;
	}
	
	/**
	 * Gson reads fields, not getters, so a list never fetched through its getter is written as
	 * null and a fetched one as []. serializeNulls keeps every unset field in the output as an
	 * explicit null.
	 */
	public String toJson2() {
		Gson gson = new GsonBuilder().serializeNulls().create();
		return gson.toJson(this);
	}
}
