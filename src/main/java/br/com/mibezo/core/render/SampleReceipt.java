/*
 * Composes a sample consumer receipt 576 pixels wide whose height follows its content. Each
 * element is queued in the constructor, and render is called at the end. Content flows down
 * through the inherited cursor: an optional logo, a centered header row, a framed notice table,
 * label/value lines, then a QR code with text beside it.
 */
package br.com.mibezo.core.render;

import br.com.mibezo.core.render.StyledText.FontStyle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Exemplo que compõe um cupom NFC-e usando {@link ReceiptRenderer}.
 */
class SampleReceipt extends ReceiptRenderer {
    private static final String qrPayload = "http://www.sefazexemplo.gov.br/nfce/qrcode?p=28170800156225000131650110000151349 "
            + "562040824|2|1|02|60.90|797a4759685578312f5859597a6b7357422b665052335163353063 "
            + "3d|1|4615A93BB0D7C4E780F8D30EE77EDD5BA55C7D66";

    public SampleReceipt() {
        super(576, 0);
        // A missing logo file yields null, and the receipt starts without it. A logo that is
        // present is placed at the cursor minus the line height, and the cursor moves down by its
        // height.
        BufferedImage logo = loadLogo();
        if (logo != null) {
            addImageLeft(logo);
        }
        // Both runs are centered as one group, and the cursor advances only after the last run.
        addRowCentered(
                new StyledText(FontStyle.SMALL, "CNPJ: 00.000.000/000-99"),
                new StyledText(FontStyle.SMALL_BOLD, " Razão Social da Empresa")
        );
        // addTable begins with advanceLine, which moves by the current style's size, so this call
        // makes that first step 20 pixels.
        setStyle(FontStyle.SMALL);
        addTable(
                new StyledText(FontStyle.NORMAL_BOLD, "EMITIDA EM CONTINGÊNCIA"),
                new StyledText(FontStyle.SMALL_BOLD, "Pendente de autorização")
        );
        addCentered(FontStyle.SMALL, "Av da Tecnologia, 030, Centro, Rio de Janeiro, RJ");
        addCentered(FontStyle.SMALL, "Documento Auxiliar da Nota Fiscal de Consumidor Electronica");
        // Each label is cut one character at a time until it fits before its value, which sits
        // against the right margin.
        addLabelValue(FontStyle.SMALL_BOLD, "Código - Descrição", " Qtde UN      Vl Unit      Vl Total");
        addLabelValue(FontStyle.SMALL, "003277 - PRODUTO PRODUTO PRODUTO PRODUTO PRODUTO PRODUTO", " 1 CX         27,64           27,64");
        addLabelValue(FontStyle.SMALL, "085273 - PRODUTO", " 3 LT          22,00           66,00");
        addLabelValue(FontStyle.SMALL, "807194 - PRODUTO", " 1 CX         15,10           15,10");
        addLabelValue(FontStyle.SMALL, "046281 - PRODUTO", " 1 LT          30,00           30,00");
        newLine();
        addLabelValue(FontStyle.SMALL, "Qtde. total de itens", "4");
        addLabelValue(FontStyle.SMALL, "Valor total R$", "138,74");
        addLabelValue(FontStyle.SMALL, "Desconto R$", "8,00");
        addLabelValue(FontStyle.SMALL_BOLD, "valor a Pagar R$", "130,74");
        newLine();
        addLabelValue(FontStyle.SMALL, "FORMA PAGAMENTO", "VALOR PAGO R$ ");
        addLabelValue(FontStyle.SMALL, "Dinheiro", "150,74");
        addLabelValue(FontStyle.SMALL, "Troco R$", "20,00");
        addCentered(FontStyle.SMALL_BOLD, "Consulte pela Chave de Acesso em");
        addCentered(FontStyle.SMALL, "www.fazenda.rj.gov.br/nfce/consulta");
        addCentered(FontStyle.SMALL, "0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000");
        // The QR code goes at the left, and the text column starts at X 180, the QR code's width,
        // from the same Y. Afterward Y becomes the greater of the two column ends, and X returns
        // to its start.
        addQrBlock(qrPayload, 180, () -> {
            newLine();
            newLine();
            addRowLeft(
                    new StyledText(FontStyle.SMALL_BOLD, "CONSUMIDOR"),
                    new StyledText(FontStyle.SMALL, " CPF 000.000.000-00 - José da Silva - Rua")
            );
            addLeftAligned(FontStyle.SMALL, "Esperança, 100, Bairro Maré, Guarujá - SP");
            addLeftAligned(FontStyle.SMALL_BOLD, "NFC-e nº 000000001 Série 001 10/03/2015 15:03:53");
            addLeftAligned(FontStyle.SMALL, "Protocolo de autorização: 314 1300004001 80");
            addLeftAligned(FontStyle.SMALL, "Data de autorização 10/03/2015 15:03:53");
        });
        addCentered(FontStyle.SMALL, "Tributos Totais Incidentes (Lei Federal 12.741/2012): R$ 65,62");
        // With paper height 0, render resizes the canvas from 576 by 576 to the final cursor Y.
        render();
    }

    /** Carrega o logotipo do arquivo local, ou retorna nulo se ele não existir. */
    public BufferedImage loadLogo() {
        File file = new File("loja_5.png");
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
