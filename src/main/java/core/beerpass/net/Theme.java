/*
 * Color strings for three interface areas, navigation, menu and highlight, each with a background
 * and a text value. Fields map to snake_case JSON keys, and the getters and setters pass values
 * through unchanged with no format checking.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class Theme implements JsonModel<Theme> {

    /**
     * Null when absent; nothing here supplies a fallback color.
     */
    @SerializedName("navigation_background")
    private String navigationBackground;

    @SerializedName("navigation_text")
    private String navigationText;

    @SerializedName("menu_background")
    private String menuBackground;

    @SerializedName("menu_text")
	private String menuText;

    @SerializedName("highlight_background")
	private String highlightBackground;

    @SerializedName("highlight_text")
	private String highlightText;

	/**
	 * Each getter returns the stored field directly.
	 */
	public String getNavigationBackground() {
		return navigationBackground;
	}
	/**
	 * Setters store the given string as it is, including null or an empty string.
	 */
	public void setNavigationBackground(String navigationBackground) {
		this.navigationBackground = navigationBackground;
	}
	public String getNavigationText() {
		return navigationText;
	}
	public void setNavigationText(String navigationText) {
		this.navigationText = navigationText;
	}
	public String getMenuBackground() {
		return menuBackground;
	}
	public void setMenuBackground(String menuBackground) {
		this.menuBackground = menuBackground;
	}
	public String getMenuText() {
		return menuText;
	}
	public void setMenuText(String menuText) {
		this.menuText = menuText;
	}
	public String getHighlightBackground() {
		return highlightBackground;
	}
	public void setHighlightBackground(String highlightBackground) {
		this.highlightBackground = highlightBackground;
	}
	public String getHighlightText() {
		return highlightText;
	}
	public void setHighlightText(String highlightText) {
		this.highlightText = highlightText;
	}
}
