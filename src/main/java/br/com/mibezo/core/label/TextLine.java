/*
 * Holds one text element of a label layout as a Gson data object, with each field mapped to a JSON
 * key by @SerializedName and plain getters and setters. Wrapper types leave missing keys null, and
 * there is no null-to-false handling as in PrintLayout, so getReverse can return null.
 */
package br.com.mibezo.core.label;

import com.google.gson.annotations.SerializedName;

public class TextLine {

	@SerializedName(value = "x")
	private Integer posX;
	@SerializedName(value = "y")
	private Integer posY;
	@SerializedName(value = "rotation")
	private Integer rotation;
	@SerializedName(value = "font")
	private String font;
	@SerializedName(value = "size")
	private Integer size;
	@SerializedName(value = "reverse")
	private Boolean reverse;
	@SerializedName(value = "text")
	private String text;
	
	public Integer getPosX() {
		return posX;
	}
	public void setPosX(Integer posX) {
		this.posX = posX;
	}
	public Integer getPosY() {
		return posY;
	}
	public void setPosY(Integer posY) {
		this.posY = posY;
	}
	public Integer getRotation() {
		return rotation;
	}
	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}
	public String getFont() {
		return font;
	}
	public void setFont(String font) {
		this.font = font;
	}
	public Integer getSize() {
		return size;
	}
	public void setSize(Integer size) {
		this.size = size;
	}
	public Boolean getReverse() {
		return reverse;
	}
	public void setReverse(Boolean reverse) {
		this.reverse = reverse;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
}
