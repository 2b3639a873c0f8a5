package br.com.mibezo.core.render;

import br.com.mibezo.core.PrintUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Renderiza recibos/etiquetas térmicas em um buffer de imagem usando a API AWT.
 * Fornece um cursor de layout com helpers para texto alinhado/justificado, formatação label/valor,
 * QR codes, linhas, imagens incorporadas e tabelas simples. Chame {@link #render()} quando terminar
 * e use {@link #getImage()} ou {@link #toBase64()} para consumir a saída.
 */
public class ReceiptRenderer {
    /** Largura do papel/recibo alvo em pixels. */
    private final int paperWidth;
    /** Altura do papel/recibo alvo em pixels. */
    private final int paperHeight;
    /** Comandos de texto enfileirados a serem desenhados durante a renderização. */
    private final List<StyledText> texts = new ArrayList<>();
    /** Imagens incorporadas colocadas ao longo do recibo. */
    private final List<PlacedImage> images = new ArrayList<>();
    /** Segmentos de linha a serem desenhados (separadores, bordas de tabela, etc.). */
    private final List<Rule> rules = new ArrayList<>();
    /** Posição Y inicial do cursor e valor inicial de {@link #lineHeight}. */
    protected int topMargin = 21;
    /**
     * Not read by any of the layout methods here.
     */
    protected int maxHeight = 10000;
    /** Palavras com menos caracteres que isto vão inteiras para a próxima linha ao quebrar o texto. */
    protected int shortWordLength = 11;
    /** Espaço vertical adicionado por {@link #newLine()}. */
    protected int lineSpacing = 4;
    /** Deslocamento vertical usado no posicionamento de imagens e tabelas. */
    protected int lineHeight;
    /** Tela de desenho em memória para o recibo. */
    protected BufferedImage image;
    /** Contexto gráfico usado pelas chamadas de desenho. */
    protected Graphics2D graphics;
    /** Estilo de fonte atual aplicado durante a renderização. */
    protected StyledText.FontStyle style;
    /** Posição Y atual do cursor (baseline). */
    private int cursorY;
    /** Posição X atual do cursor para o próximo bloco de conteúdo. */
    private int cursorX;
    /** Margem direita usada pelo alinhamento e verificação de limites. */
    private int rightMargin;
    /**
     * When true, render rotates the whole drawing 180 degrees around the canvas centre.
     */
    protected final boolean rotated;

    /**
     * Inicializa o tamanho do canvas e zera a imagem em memória.
     * @param paperWidth largura alvo do papel (0 usa larguras padrão)
     * @param paperHeight altura alvo; 0 permite que o conteúdo determine a altura
     */
    public ReceiptRenderer(int paperWidth, int paperHeight) {
        this(paperWidth, paperHeight, false);
    }

    /**
     * Inicializa o tamanho do canvas e zera a imagem em memória.
     * @param paperWidth largura alvo do papel (0 usa larguras padrão)
     * @param paperHeight altura alvo; 0 permite que o conteúdo determine a altura
     * @param rotated gira a saída em 180 graus ao renderizar
     */
    public ReceiptRenderer(int paperWidth, int paperHeight, boolean rotated) {
        // A width of 0 selects 576 px.
        this.paperWidth = (paperWidth == 0 ? 576 : paperWidth);
        this.paperHeight = paperHeight;
        this.rotated = rotated;
        cursorY = topMargin;
        lineHeight = topMargin;
        // With height 0 the canvas starts square (width x width). It exists so font metrics can be
        // measured during layout. render recreates it at the final height.
        image = new BufferedImage(
                this.paperWidth,
                paperHeight == 0 ? this.paperWidth : paperHeight,
                BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, this.paperWidth, paperHeight == 0 ? this.paperWidth : paperHeight);
        graphics.setColor(Color.BLACK);
    }

    /**
     * Retorna a altura de saída (dinâmica quando paperHeight é zero).
     */
    protected int getHeight() {
        // With dynamic height this is the cursor position at the moment of the call, so the result
        // grows as content is added.
        return paperHeight == 0 ? cursorY : paperHeight;
    }

    /**
     * Reposiciona o cursor vertical.
     * @param cursorY nova linha de base para renderização
     */
    protected void setCursorY(int cursorY) {
        this.cursorY = cursorY;
    }

    protected void moveDown(int y) {
        this.cursorY += y;
    }

    /**
     * Reposiciona o cursor horizontal.
     * @param cursorX coordenada X inteira para iniciar o próximo item
     */
    protected void setCursorX(int cursorX) {
        this.cursorX = cursorX;
    }

    /**
     * Define o deslocamento usado pelo alinhamento à direita/centro.
     * @param rightMargin margem na direção do X+
     */
    protected void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    /**
     * Move para baixo pelo espaçamento de linha.
     */
    public void newLine() {
        cursorY += lineSpacing;
    }

    /** Verifica se o texto ultrapassa a margem direita efetiva dada a fonte atual. */
    protected boolean overflows(String text) {
        // Measures with the current font, so setStyle must come first. Text is rejected when
        // cursorX + rightMargin + width exceeds paperWidth.
        return cursorX + rightMargin + textWidth(text) > paperWidth;
    }

    /** Largura utilizável após descontar o deslocamento do cursor e margem. */
    protected int availableWidth() {
        int w = paperWidth - (cursorX + rightMargin);
        // When the cursor and margin use up the whole width (w <= 0), the full paper width is
        // returned instead of zero or a negative value.
        return w > 0 ? w : paperWidth;
    }

    /** Espaço livre que sobra na largura utilizável após uma largura fornecida. */
    protected int rightAlignX(int width) {
        // Returns free space, not an absolute X, because cursorX is not added. Example: paper 576,
        // cursorX 10, margin 10, width 100 gives 556 - 100 = 456.
        return availableWidth() - width;
    }

    /** Centraliza uma largura utilizável no eixo X. */
    protected int centerX(int width) {
        int available = availableWidth();
        // Offset by cursorX. Example: paper 576, cursorX 0, margin 0, width 100 gives 238.
        return cursorX + ((available - width) / 2);
    }

    /** Retorna o X da borda direita para uma largura fornecida. */
    protected int rightEdgeX(int width) {
        // Ignores cursorX. The item ends rightMargin pixels before the paper edge; for example 320
        // - 16 - w in LabelSample.
        return paperWidth - rightMargin - width;
    }

    /** Retorna o X inicial para alinhar à esquerda no ponto atual do cursor. */
    protected int leftX(int width) {
        // The width is ignored. The parameter exists only so the method fits the Function used by
        // layoutRow.
        return cursorX;
    }

    /** Espaço livre que sobra na largura utilizável após um texto com a fonte atual. */
    protected int textRightX(String text) {
        return rightAlignX(textWidth(text));
    }

    /** Calcula o X para centralizar um texto com a fonte atual. */
    protected int textCenterX(String text) {
        return centerX(textWidth(text));
    }

    /** Calcula o X para alinhar pela extrema coluna direita para um texto. */
    protected int textRightEdgeX(String text) {
        return rightEdgeX(textWidth(text));
    }

    /** Calcula o X para alinhar à esquerda começando do cursor X. */
    protected int textLeftX(String text) {
        return leftX(textWidth(text));
    }

    /**
     * Troca o contexto gráfico para o estilo de fonte solicitado.
     * @param style estilo alvo (nulo não faz nada)
     */
    protected void setStyle(StyledText.FontStyle style) {
        // The wrapped helpers pass null here, so the style chosen by addWrapped stays in effect
        // for each line.
        if (style != null) {
            this.style = style;
            graphics.setFont(style.getFont());
        }
    }

    /**
     * Avança o cursor pelo tamanho do estilo atual depois que uma linha de texto foi renderizada.
     */
    protected void advanceLine() {
        // Needs a style to have been set at least once. A null style throws NullPointerException.
        cursorY += style.getSize();
    }

    /**
     * Retorna o deslocamento vertical atual.
     */
    protected int getLineHeight() {
        return lineHeight;
    }

    /**
     * Define o deslocamento vertical.
     * @param lineHeight novo espaçamento vertical em pixels
     */
    protected void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    /**
     * Calcula a largura do texto com base no contexto gráfico atual.
     * @param text conteúdo a ser medido
     */
    private int textWidth(String text) {
        return graphics.getFontMetrics().stringWidth(text);
    }

    /** Enfileira um texto estilizado nas coordenadas fornecidas e opcionalmente avança. */
    protected void addText(String text, int x, int y, boolean advance) {
        // Only queued here; drawing happens in render. The position is fixed at queue time, and
        // style is the current one.
        texts.add(new StyledText(style, text, x, y));
        if (advance) advanceLine();
    }

    /**
     * Enfileira texto na linha de base do cursor e opcionalmente avança.
     * @param text  conteúdo a desenhar
     * @param x     posição X de início
     */
    private void addTextAtCursorY(String text, int x, boolean advance) {
        addText(text, x, cursorY, advance);
    }

    /** Adiciona uma linha horizontal simples desde o cursor X atual até {@code endX} naquela linha. */
    public void addRuleTo(int endX, int y) {
        rules.add(new Rule(cursorX, y, endX, y));
    }

    /** Adiciona uma linha com coordenadas explícitas. */
    public void addRule(int x1, int y1, int x2, int y2) {
        rules.add(new Rule(x1, y1, x2, y2));
    }

    /** Adiciona uma linha horizontal simples desde o cursor X atual até {@code endX} usando o cursor Y atual. */
    public void addRuleTo(int endX) {
        addRuleTo(endX, cursorY);
    }

    /**
     * Quebra texto em várias linhas e renderiza cada usando o layout fornecido.
     */
    protected int addWrapped(StyledText.FontStyle style, String text, Integer maxLine, Consumer<String> lineAlign) {
        // The style must be applied before wrapping, because wrapText measures with it. The line
        // count is returned even when the consumer draws nothing.
        setStyle(style);
        List<String> lines = wrapText(text, maxLine);
        lines.forEach(lineAlign);
        return lines.size();
    }

    /**
     * Quebra e centraliza cada linha resultante dentro da área utilizável.
     */
    protected int addWrappedCentered(StyledText.FontStyle style, String text, Integer maxLine) {
        return addWrapped(style, text, maxLine, line -> addCentered(null, line));
    }

    /**
     * Quebra e alinha à esquerda cada linha resultante.
     */
    protected int addWrappedLeft(StyledText.FontStyle style, String text, Integer maxLine) {
        return addWrapped(style, text, maxLine, line -> addLeftAligned(null, line));
    }

    /**
     * Quebra e alinha à direita cada linha resultante.
     */
    protected int addWrappedRight(StyledText.FontStyle style, String text, Integer maxLine) {
        return addWrapped(style, text, maxLine, line -> addRightAligned(null, line));
    }

    /**
     * Quebra e justifica cada linha resultante.
     */
    protected int addWrappedJustified(StyledText.FontStyle style, String text, Integer maxLine) {
        return addWrapped(style, text, maxLine, line -> addJustified(null, line));
    }

    protected void addWrappedCentered(StyledText.FontStyle style, String text) {
        addWrappedCentered(style, text, (Integer) null);
    }

    protected void addWrappedLeft(StyledText.FontStyle style, String text) {
        addWrappedLeft(style, text, (Integer) null);
    }

    protected void addWrappedRight(StyledText.FontStyle style, String text) {
        addWrappedRight(style, text, null);
    }

    protected void addWrappedJustified(StyledText.FontStyle style, String text) {
        addWrappedJustified(style, text, null);
    }

    /**
     * Centraliza uma linha única na área utilizável e faz o cursor avançar.
     */
    protected void addCentered(StyledText.FontStyle style, String text) {
        setStyle(style);
        addTextAtCursorY(text, textCenterX(text), true);
    }

    /** Alinha o texto à margem esquerda iniciando no cursor X atual. */
    protected void addLeftAligned(StyledText.FontStyle style, String text) {
        setStyle(style);
        addTextAtCursorY(text, textLeftX(text), true);
    }

    /** Alinha o texto pela borda direita usando a largura de conteúdo segura atual. */
    protected void addRightAligned(StyledText.FontStyle style, String text) {
        setStyle(style);
        addTextAtCursorY(text, textRightEdgeX(text), true);
    }

    /**
     * Justifica um texto de uma linha distribuindo espaços uniformemente.
     */
    protected void addJustified(StyledText.FontStyle style, String text) {
        setStyle(style);
        // Splits on runs of whitespace. A single word is drawn left-aligned with no stretching.
        String[] words = text.split("\\s+");
        if (words.length <= 1) {
            addTextAtCursorY(text, cursorX, true);
            return;
        }
        // This is the spare space after the natural line width. Zero or less means there is no
        // room to stretch.
        int totalWidth = textRightX(text);
        if (totalWidth <= 0) { // fallback
            addTextAtCursorY(text, cursorX, true);
            return;
        }
        int spaceWidth = textWidth(" ");
        // começar com largura natural e então expandir via gap adicional
        int base = totalWidth / (words.length - 1);
        int extra = totalWidth % (words.length - 1); // distribuir pixels extras
        int x = cursorX;
        for (int i = 0; i < words.length; i++) {
            // Words do not advance; the cursor moves once after the whole line.
            addTextAtCursorY(words[i], x, false);
            x += textWidth(words[i]);
            if (i < words.length - 1) {
                int gap = spaceWidth + base + (i < extra ? 1 : 0);
                x += gap;
            }
        }
        advanceLine();
    }

    /** Posiciona vários itens estilizados em uma linha compartilhada e os centraliza como um grupo. */
    protected void addRowCentered(StyledText... items) {
        layoutRow(items, this::centerX);
    }

    /** Posiciona vários itens estilizados começando da borda esquerda e avança a linha. */
    protected void addRowLeft(StyledText... items) {
        layoutRow(items, this::leftX);
    }

    /** Posiciona vários itens estilizados terminando na borda direita e avança a linha. */
    protected void addRowRight(StyledText... items) {
        layoutRow(items, this::rightEdgeX);
    }

    /**
     * Calcula posições horizontais para uma sequência de textos usando o estilo de cada item e o X inicial retornado por xStart, e desenha todos em uma única linha.
     * @param items  sequência de textos com estilo
     * @param xStart função que recebe a largura total e retorna o X inicial
     */
    private void layoutRow(StyledText[] items, Function<Integer, Integer> xStart) {
        // Switches style per item to measure it. The last item's style stays current afterwards.
        int totalWidth = Arrays.stream(items).map(item -> {
            setStyle(item.getStyle());
            return textWidth(item.getText());
        }).reduce(0, Integer::sum);

        int x = xStart.apply(totalWidth);
        for (int i = 0; i < items.length; i++) {
            StyledText item = items[i];
            setStyle(item.getStyle());
            // Only the last item advances, so all items share one baseline.
            addTextAtCursorY(item.getText(), x, items.length - 1 == i);
            x += textWidth(item.getText());
        }
    }

    /**
     * Renderiza um rótulo que pode quebrar, seguido pelo valor alinhado à direita na última linha.
     * O rótulo é quebrado e alinhado à esquerda; o valor fica alinhado à direita.
     *
     * @param style estilo de fonte compartilhado
     * @param label descrição para exibir à esquerda
     * @param value datum numérico/curto para alinhar à direita
     */
    protected void addWrappedLabelValue(StyledText.FontStyle style, String label, String value) {
        setStyle(style);

        List<String> lines = wrapLines(label);
        for (int i = 0; i < lines.size() - 1; i++) {
            String line = lines.get(i);
            addTextAtCursorY(line, textLeftX(line), true);
        }
        String lastLine = lines.isEmpty() ? "" : lines.get(lines.size() - 1);

        // cursorX is shifted by the value width so that overflows checks whether the last label
        // line and the value fit together. If they don't, the label advances and the value drops
        // to the next line. cursorX is restored before anything is queued.
        int oldCursorX = cursorX;
        cursorX += textWidth(value);

        boolean advance = overflows(lastLine);

        cursorX = oldCursorX;

        addTextAtCursorY(lastLine, textLeftX(lastLine), advance);
        addTextAtCursorY(value, textRightEdgeX(value), true);
    }

    /**
     * Alinha o rótulo à esquerda e o valor na extrema direita; o rótulo é truncado para caber antes do valor.
     */
    protected void addLabelValue(StyledText.FontStyle style, String label, String value) {
        setStyle(style);
        int oldCursorX = cursorX;
        // The same temporary shift, so the label is truncated to leave room for the value.
        cursorX += textWidth(value);
        label = truncateToFit(label);
        cursorX = oldCursorX;

        addTextAtCursorY(label, textLeftX(label), false);
        addTextAtCursorY(value, textRightEdgeX(value), true);
    }

    /**
     * Gera um objeto BufferedImage do QR code para o texto fornecido.
     * @param data conteúdo do QR
     * @param size tamanho (largura/altura) do QR em pixels
     */
    protected BufferedImage createQrCode(String data, int size) {
        try {
            return PrintUtils.encodeBarcode(data, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException ex) {
            throw new RuntimeException("Erro ao gerar QR code: " + ex.getMessage(), ex);
        }
    }

    /**
     * Coloca uma imagem no cursor atual e avança o cursor Y pela altura da imagem.
     */
    protected BufferedImage addImageLeft(BufferedImage bufferedImage) {
        // cursorY is a text baseline, so the image top is placed lineHeight (initially 21) above
        // it.
        return placeImage(bufferedImage, leftX(bufferedImage.getWidth()), cursorY - lineHeight);
    }

    /**
     * Coloca a imagem horizontalmente centrada na largura disponível do recibo.
     */
    protected BufferedImage addImageCentered(BufferedImage bufferedImage) {
        return placeImage(bufferedImage, centerX(bufferedImage.getWidth()), cursorY - lineHeight);
    }

    /**
     * Coloca a imagem fixada na margem direita.
     */
    protected BufferedImage addImageRight(BufferedImage bufferedImage) {
        return placeImage(bufferedImage, rightEdgeX(bufferedImage.getWidth()), cursorY - lineHeight);
    }

    /** Coloca a imagem na margem direita, junto ao rodapé, a {@code margin} pixels do fim. */
    protected BufferedImage addImageAtFooter(BufferedImage bufferedImage, int margin) {
        // With dynamic height this anchors to the current cursor, not a final page bottom.
        // placeImage then still advances cursorY.
        return placeImage(bufferedImage, rightEdgeX(bufferedImage.getWidth()), getHeight() - bufferedImage.getHeight() - margin);
    }

    /** Desenha uma imagem arbitrária em coordenadas fixas e avança Y. */
    protected BufferedImage placeImage(BufferedImage bufferedImage, int startX, int startY) {
        PlacedImage placedImage = new PlacedImage(bufferedImage, startX, startY);
        this.images.add(placedImage);
        // Advances by the image height whatever the placement, which also grows a dynamic height.
        cursorY += bufferedImage.getHeight();
        return bufferedImage;
    }

    /** Helper para renderizar um QR code seguido por uma ação, em colunas lado a lado. */
    protected void addQrBlock(String qrText, int size, RenderAction action) {
        // cursorX becomes the QR width as an absolute X. The second column therefore starts right
        // after the image only when the block starts at x 0.
        layoutColumns(
                () -> cursorX = addImageLeft(createQrCode(qrText, size)).getWidth(),
                action
        );
    }

    /** Helper para renderizar uma imagem seguida por uma ação, em colunas lado a lado. */
    protected void addImageBlock(BufferedImage image, RenderAction imageAction) {
        layoutColumns(
                () -> cursorX = addImageLeft(image).getWidth(),
                imageAction
        );
    }

    /** Posiciona várias ações de renderização em colunas; útil para blocos bifurcados. */
    protected void layoutColumns(RenderAction... actions) {
        // Each action starts at startY. Afterwards cursorY is the bottom of the tallest column and
        // cursorX is restored.
        int startX = cursorX;
        int startY = cursorY;
        int maxY = startY;
        for (RenderAction action : actions) {
            cursorY = startY;
            action.execute();
            maxY = Math.max(maxY, cursorY);
        }
        cursorY = maxY;
        cursorX = startX;
    }

    /**
     * Desenha os itens centralizados, um por linha, emoldurados por linhas horizontais.
     * @param items conteúdo com estilo, um item por linha
     */
    protected void addTable(StyledText... items) {
        // step is the vertical spacing of the short side rules; colPadding widens each cell.
        int step = 5;
        int colPadding = 10;
        // Uses the current style's size, so a style must already be set before calling.
        advanceLine();

        int cellXmin = paperWidth;
        int headerWidth = 0;
        int totalHeaderHeight = 0;
        for (StyledText item : items) {
            setStyle(item.getStyle());

            int textWidth = textWidth(item.getText()) + colPadding;
            int x = centerX(textWidth);
            addTextAtCursorY(item.getText(), x, true);

            if (cellXmin > x) {
                cellXmin = x;
            }
            if (textWidth > headerWidth) {
                headerWidth = textWidth;
            }
            // Counts lineHeight per item, not the font size.
            totalHeaderHeight += lineHeight;
        }

        // The left segments end half a padding before the leftmost centred text.
        int col1EndX = cellXmin - colPadding / 2;

        int initY = cursorY;
        // Moves back up above the first item so the top rule is drawn over the text.
        cursorY -= lineHeight * (items.length + 1);
        // Number of side-rule rows. Example: 2 items with lineHeight 21 give 42 / 5 = 8.
        int height = totalHeaderHeight / step;
        int startX = cursorX;

        addRuleTo(paperWidth);
        for (int i = 0; i < height; i++) {
            cursorY += step;
            cursorX = startX;
            addRuleTo(col1EndX);
            // Right-hand segments start at startX + col1EndX + headerWidth and run to the paper
            // edge.
            cursorX += col1EndX + headerWidth;
            addRuleTo(paperWidth);
        }
        cursorY += step;
        cursorX = startX;
        addRuleTo(paperWidth);
        // The cursor ends one lineHeight below where the text finished.
        cursorY = initY + lineHeight;
    }

    /**
     * Renderiza o recibo ao desenhar todos os elementos enfileirados na superfície gráfica.
     */
    protected BufferedImage render() {
        // Adds a trailing line of the current style's size, which also extends a dynamic height.
        advanceLine();
        // recria a imagem se a altura final for diferente
        int height = getHeight();
        // Only a dynamic height (paperHeight 0) can differ here. Nothing has been drawn yet, so
        // replacing the canvas loses nothing.
        if (paperHeight != height) {
            graphics.dispose();
            image.flush();
            image = new BufferedImage(paperWidth, height, BufferedImage.TYPE_INT_RGB);
            graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, paperWidth, height);
            graphics.setColor(Color.BLACK);
        }
        // The rotation must be set before any drawing so that every queued element is flipped.
        if (rotated) {
            graphics.translate(paperWidth / 2.0, height / 2.0);
            graphics.rotate(Math.PI);
            graphics.translate(-paperWidth / 2.0, -height / 2.0);
        }
        // Images are drawn first, then rules, then text, so text appears on top.
        images.forEach(i -> graphics.drawImage(i.getImage(), i.getX(), i.getY(), null));
        rules.forEach(r -> graphics.drawLine(r.getX1(), r.getY1(), r.getX2(), r.getY2()));
        texts.forEach(t -> {
            setStyle(t.getStyle());
            graphics.drawString(t.getText(), t.getX(), t.getY());
        });
        // The context is disposed here, so all measuring and queuing must happen before render.
        graphics.dispose();
        return image;
    }

    /**
     * Remove caracteres até que o texto caiba dentro de {@link #availableWidth()}.
     */
    protected String truncateToFit(String text) {
        // Drops one trailing character per check. cursorX + rightMargin must not exceed
        // paperWidth; otherwise even "" overflows and substring throws.
        while (overflows(text)) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Retorna a primeira linha quebrada, ou o texto original se não houver linhas.
     */
    protected String firstLine(String text) {
        List<String> lines = wrapLines(text);
        // When wrapping yields no lines, the original text is returned unchanged.
        if (lines.isEmpty()) return text;
        return lines.get(0);
    }

    /**
     * Quebra texto considerando a largura utilizável.
     */
    protected List<String> wrapLines(String text) {
        return wrapText(text, null);
    }

    /**
     * Quebra texto em múltiplas linhas, respeitando a largura utilizável.
     */
    protected List<String> wrapText(String text, Integer maxLine) {
        List<String> lines = new ArrayList<>();
        // Newlines become spaces. Splitting on single whitespace turns double spaces into empty
        // words. An empty input yields [""] and ends with no lines.
        String[] words = text.replaceAll("\n", " ").split("\\s");
        if (words.length == 0) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            StringBuilder buffer = new StringBuilder();
            if (overflows(candidate) && (maxLine == null || lines.size() < maxLine - 1)) {
                // palavras com menos de shortWordLength caracteres vão inteiras para a próxima linha
                if (!line.isEmpty()) {
                    // Short words (under shortWordLength characters) move whole to a new line.
                    // Longer words continue the current line and are split by character.
                    if (word.length() < shortWordLength) {
                        // empurra a linha atual para quebra, e quebra antes da palavra
                        lines.add(truncateToFit(line.toString()));
                        line = new StringBuilder(word);
                        continue;
                    } else {
                        buffer.append(line).append(" ");
                    }
                }
                if (!overflows(word) && buffer.isEmpty()) {
                    line = new StringBuilder(word);
                } else {
                    // aplica quebra de palavra
                    for (char ch : word.toCharArray()) {
                        if (!overflows(buffer.toString() + ch)) {
                            buffer.append(ch);
                        } else {
                            if (!buffer.isEmpty()) {
                                lines.add(buffer.toString());
                            }
                            buffer = new StringBuilder(String.valueOf(ch));
                        }
                    }
                    if (!buffer.isEmpty()) {
                        line = buffer;
                    }
                }
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) {
            lines.add(truncateToFit(line.toString()));
        }
        // Keeps only the first maxLine lines and truncates each to fit.
        if (maxLine != null && lines.size() > maxLine) {
            List<String> newLines = new ArrayList<>();
            for (int i = 0; i < maxLine; i++) {
                newLines.add(truncateToFit(lines.get(i)));
            }
            lines = newLines;
        }
        return lines;
    }

    public BufferedImage getImage() {
        return image;
    }

    public String toBase64() {
        // Encodes whatever the canvas holds, so call it after render.
        return encodeBase64(getImage());
    }

    /**
     * Codifica a imagem concluída como BMP Base64 para transmissão.
     */
    protected String encodeBase64(BufferedImage bufferedImage) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            ImageIO.write(bufferedImage, "BMP", bos);
            byte[] imageBytes = bos.toByteArray();
            // Gera a string Base64 (Java 8+)
            String base64String = Base64.getEncoder().encodeToString(imageBytes);
            bufferedImage.flush();
            return base64String;
        } catch (IOException e) {
            throw new RuntimeException("Erro ao converter imagem para Base64", e);
        }
    }

    /** Interface funcional para desenhar blocos de layout composto. */
    @FunctionalInterface
    protected interface RenderAction {
        void execute();
    }
}
