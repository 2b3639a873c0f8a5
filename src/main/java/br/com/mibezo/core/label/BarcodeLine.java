/*
 * Holds one barcode element of a label layout as a Gson data object. Each field is mapped to a
 * JSON key through @SerializedName, and the getters and setters only read and store values. All
 * fields use wrapper types, so a key missing from the JSON leaves the field null rather than zero
 * or false, and callers must check for null before unboxing.
 */
package br.com.mibezo.core.label;

import com.google.gson.annotations.SerializedName;

public class BarcodeLine {

	@SerializedName(value = "x")
	private Integer posX;
	@SerializedName(value = "y")
	private Integer posY;
	@SerializedName(value = "code")
	private String code;
	@SerializedName(value = "rotation")
	private Integer rotation;
	@SerializedName(value = "height")
	private Integer height;
	/**
	 * These two are stored under the snake_case keys wide_bar_width and fine_bar_width, unlike the
	 * camelCase keys showText and showTextUp, so JSON producers must use these exact spellings.
	 */
	@SerializedName(value = "wide_bar_width")
	private Integer wideBarWidth;
	@SerializedName(value = "fine_bar_width")
	private Integer fineBarWidth;
	@SerializedName(value = "showText")
	private Boolean showText;
	@SerializedName(value = "showTextUp")
	private Boolean showTextUp;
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
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public Integer getRotation() {
		return rotation;
	}
	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}
	public Integer getHeight() {
		return height;
	}
	public void setHeight(Integer height) {
		this.height = height;
	}
	public Integer getFineBarWidth() {
		return fineBarWidth;
	}
	public void setFineBarWidth(Integer fineBarWidth) {
		this.fineBarWidth = fineBarWidth;
	}
	public Integer getWideBarWidth() {
		return wideBarWidth;
	}
	public void setWideBarWidth(Integer wideBarWidth) {
		this.wideBarWidth = wideBarWidth;
	}
	public Boolean getShowText() {
		return showText;
	}
	public void setShowText(Boolean showText) {
		this.showText = showText;
	}
	public Boolean getShowTextUp() {
		return showTextUp;
	}
	public void setShowTextUp(Boolean showTextUp) {
		this.showTextUp = showTextUp;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}	
}
