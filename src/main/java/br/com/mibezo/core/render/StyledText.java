package br.com.mibezo.core.render;

import java.awt.Font;

/**
 * Um texto associado ao seu {@link FontStyle} até que o motor de renderização o consuma.
 * Opcionalmente, segura offsets explícitos preenchidos quando o texto foi enfileirado durante a renderização.
 */
public class StyledText {
    /**
     * Row and table items built with the two-argument constructor have null x and y. Only texts
     * queued by the renderer carry coordinates.
     */
    private String text;
    private FontStyle style;
    public Integer x;
    public Integer y;

    public StyledText(FontStyle style, String text) {
        this.text = text;
        this.style = style;
    }

    public StyledText(FontStyle style, String text, Integer x, Integer y) {
        this.text = text;
        this.style = style;
        this.x = x;
        this.y = y;
    }

    public String getText() {
        return text;
    }

    public FontStyle getStyle() {
        return style;
    }

    public Integer getX() {
        return x;
    }

    public Integer getY() {
        return y;
    }

    /**
     * Constrói um {@link Font} de tamanho fixo que o renderizador pode consumir.
     */
    public static Font createFont(String fontName, int size) {
        // If the named font is not installed, AWT substitutes a default one, so widths and
        // wrapping depend on the installed fonts.
        return new Font(fontName, Font.PLAIN, size);
    }

    /**
     * Combina uma fonte com o avanço vertical usado após cada linha.
     */
    public enum FontStyle {
        /**
         * The second value is the vertical step in pixels used by advanceLine. Here it always
         * equals the font's point size.
         */
        SMALL(createFont("Open Sans Condensed Medium", 20), 20),
        SMALL_BOLD(createFont("Open Sans Condensed Bold", 20), 20),
        NORMAL(createFont("Open Sans SemiCondensed Medium", 24), 24),
        NORMAL_BOLD(createFont("Open Sans SemiCondensed Bold", 24), 24),
        LARGE(createFont("Open Sans Condensed Medium", 30), 30),
        LARGE_BOLD(createFont("Open Sans Condensed Bold", 30), 30),
        LABEL_SMALL(createFont("Open Sans SemiCondensed SemiBold", 22), 22),
        LABEL_SMALL2(createFont("Open Sans SemiCondensed SemiBold", 24), 24),
        LABEL_NORMAL(createFont("Open Sans SemiCondensed SemiBold", 26), 26),
        LABEL_NORMAL_BOLD(createFont("Open Sans Bold", 30), 30),
        LABEL_LARGE_BOLD(createFont("Open Sans Bold", 40), 40),
        ;
        private static final String EMPTY = "";
        private final Font font;
        private final int size;

        FontStyle(Font font, int size) {
            this.font = font;
            this.size = size;
        }

        public Font getFont() {
            return font;
        }

        public int getSize() {
            return size;
        }
    }
}
