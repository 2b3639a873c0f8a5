/*
 * Builds one rotated 320 by 480 label in the constructor: each element is queued after the
 * inherited cursor and margins are moved, and render draws them all at the end. A wrap of the
 * subtitle that draws nothing picks where the text block starts, and the title's line count sets
 * how many subtitle lines may follow.
 */
package br.com.mibezo.core.render;

import br.com.mibezo.core.render.StyledText.FontStyle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

class LabelSample extends ReceiptRenderer {
    public LabelSample() {
        super(320, 480, true);
        setCursorY(46);
        setCursorX(122);
        setRightMargin(16);
        addRightAligned(FontStyle.LABEL_LARGE_BOLD, "#20");

        setCursorY(68);
        setCursorX(122);
        setRightMargin(20);
        addRightAligned(FontStyle.LABEL_SMALL2, "2/8");
        int maxLine = 2;
        String title = "Milk Tea com Pérolas de Tapioca";
        String subTitle = "Copo Médio, Sem açúcar, Taro Ball, Coconut Jelly, Cookie Crumb, Ambiente, Novo atributo para ocupar espaço";
        // apenas conta as linhas, sem desenhar nada
        int linesNormal = addWrapped(FontStyle.LABEL_NORMAL, subTitle, maxLine, line -> {
        });
        int linesSmall = addWrapped(FontStyle.LABEL_SMALL, subTitle, null, line -> {
        });
        // Both counts measure widths with cursor X 122 and right margin 20 still in force. A total
        // above six starts the block higher, at 100 instead of 120.
        if (linesSmall + linesNormal > 6) {
            setCursorY(100);
        } else {
            setCursorY(120);
        }
        setCursorX(14);
        setRightMargin(14);
        addLeftAligned(FontStyle.LABEL_SMALL2, truncateToFit("Oi, Fulano Com Nome Grande Que Ocupa Uma Linha Inteira"));
        if (linesSmall + linesNormal > 6) {
            setCursorY(140);
        } else {
            setCursorY(165);
        }
        setCursorX(14);
        setRightMargin(14);
        int linesChoose = addWrappedLeft(FontStyle.LABEL_NORMAL, title, maxLine);
        moveDown(14);
        setCursorX(16);
        setRightMargin(14);
        // A title that took one line leaves room for six subtitle lines, and a title that took two
        // lines leaves room for five.
        addWrappedLeft(FontStyle.LABEL_SMALL, subTitle, 5 + (maxLine - linesChoose));
        setCursorY(336);
        setCursorX(14);
        setRightMargin(24);
        addRightAligned(FontStyle.LABEL_NORMAL_BOLD, "12,99");
        setCursorY(360);
        setCursorX(0);
        setRightMargin(8);
        // The QR code's left edge is 320 - 8 - 150 = 162. Its top is the cursor minus the line
        // height, 360 - 21 = 339.
        addImageRight(createQrCode("1234", 150));
        render();
    }

    /** Carrega o logotipo do arquivo local, ou retorna nulo se ele não existir. */
    public BufferedImage loadLogo() {
        File file = new File("loja_2.png");
        if (!file.exists()) {
            System.out.println("Arquivo de imagem não encontrado!");
            return null;
        }
        try {
            return ImageIO.read(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
