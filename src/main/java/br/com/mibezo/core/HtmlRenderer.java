package br.com.mibezo.core;

import br.com.mibezo.core.commands.PrinterCommands;
import br.com.mibezo.core.exceptions.InvalidParameterException;
import br.com.mibezo.core.enums.CommandSet;
import br.com.mibezo.core.enums.Manufacturer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class HtmlRenderer {
	private final StringBuilder css = new StringBuilder();
	
	private final PrinterCommands layout;

	public HtmlRenderer(PrinterDevice device) throws InvalidParameterException {
		Manufacturer manufacturer;
		try {
			manufacturer = Manufacturer.parse(device.resolveManufacturer());
		} catch (InvalidParameterException e1) {
			throw new RuntimeException(e1);
		}
		this.layout = CommandSet.parse(device.getCommandSet()).createCommands(manufacturer, device.getModel());
	}

	public boolean isSupported() {
		return true;
	}
	
	public int columnWidth(Integer font, Integer size, boolean large) {
		return layout.charsPerLine(font, size, large);
	}

	public String toHtml(String body) {
		return "<pre style=\"\">" + 
				"<style>" + buildStyles() + "</style>" + 
				convertBody(body) + 
				"</pre>";
	}
	
	private String convertBody(String body) {
		String startDiv = "START_DIV";
        String endDiv = "END_DIV";
        String startImg = "START_IMG";

		// fast tag replacing and encoding
        body = body.replaceAll("\\n", "&#013;").replaceAll("\\s", "&nbsp;");

        // font solid line
        Pattern fl = Pattern.compile("(<font:1)(>)(-*)(<)");
        Matcher fm = fl.matcher(body);
        while (fm.find()) {
            final String group = fm.group(3);
            if (group.length() < 5) {
                continue;
            }
            body = body.replace(fm.group(), startDiv + classAttr("traces") + fm.group(2) + group.replace("-", "—") + fm.group(4));
        }

        // qrcode
        Pattern qrPattern = Pattern.compile("(<)(qrcode)(:)([^>]*)(>)");
        Matcher qrMatcher = qrPattern.matcher(body);
        while (qrMatcher.find()) {
            body = body.replace(qrMatcher.group(), startImg + classAttr(qrMatcher.group(2)) + " src=\"data:" + qrDataUri(qrMatcher.group(4)) + "\"  />");
        }

        // commands x div
        body = body
            .replaceAll("<skip-line/>|<drawer/>|<beep/>", "")
            .replaceAll("</([^/>:]*)>", endDiv)
            .replaceAll("<cut:.>", "")
            .replaceAll("<add>", "")
            .replaceAll("(<)(barcode|barcode-large)(:)([^>]*)(>)", divStart("$2") + "$4" + endDiv)
            .replaceAll("(<)([^:>]*)(:)([^/>]*)(>|/>)", divStart("$2-$4"))
            .replaceAll("(<)([^>]*)(>)", divStart("$2"))
            .replaceAll("(<)([^/>:]*)(/>)", divStart("$2") + endDiv)
            .replaceAll(startImg, "<img")
            .replaceAll(startDiv, "<div")
            .replaceAll(endDiv, "</div>");

		return body;
	}
	
	private String buildStyles() {
		List<Integer> sizes = Arrays.asList(0, 1, 2, 3 ,4);
		List<Integer> fonts = Arrays.asList(0, 1, 2, 3 ,4);

        this.addAlignRule("left");

        this.addAlignRule("right");

        this.addAlignRule("center");

        // body alignment
        String initialSelector = "document";

        this.addRule("word-break: break-all!important; letter-spacing: 0!important;", initialSelector);

        this.addRule("min-width: 400px!important; width: 400px!important;", initialSelector);

        this.addRule("padding-top: 10px; padding-left: 4px;", initialSelector);

        this.addRule("font-family: 'Noto Sans Mono', monospace!important;", initialSelector);

        // page size
        this.addRule(" @page {\n    size: A6;\n} ");

        this.addRule("font-weight: bold!important;", "bold");

        int maxFont = this.columnWidth(null, null, false);
        this.addSizeRule(this.columnWidth(1, null, false), "traces");

        this.addSizeRule(this.columnWidth(null, null, true), "boldlarge");

        this.addSizeRuleWithPadding(maxFont, false, "qrcode");

        String barcode = "barcode";
        this.addSizeRuleWithPadding(maxFont, true, barcode);
        this.addRule("transform: scale(1, 2.5);", barcode);
        this.addRule("font-family: 'Libre Barcode 128' !important;", barcode);

        String barcodeLarge = "barcode-large";
        this.addSizeRuleWithPadding(this.columnWidth(1, 3, false), true, barcodeLarge);
        this.addRule("transform: scale(1, 1.2);", barcodeLarge);
        this.addRule("font-family: 'Libre Barcode 39 Text' !important;", barcodeLarge);

        for (int f = 0; f < fonts.size(); f++) {
            for (int s = 0; s < sizes.size(); s++) {
                int charsPerLine = this.columnWidth(fonts.get(f), sizes.get(s), false);

                String fs = String.format("font-%d", f);
                String sz = String.format("size-%d", s);

                this.addSizeRule(charsPerLine, fs, sz);

                if (0 == f && 0 == s) {
                    this.addSizeRule(charsPerLine, initialSelector);
                } else if (0 == s) {
                    this.addSizeRule(charsPerLine, fs);
                } else if (0 == f) {
                    this.addSizeRule(charsPerLine, sz);
                }
            }
        }
		
		return css.toString();
	}

	private String classPrefix() {
        return "print-";
    }

    private String classAttr(String selector) {
        return String.format(" class=\"%s\" ", classPrefix() + selector);
    }

    private String qrDataUri(String content) {
        try {
            int size = 200;
            String fileType = "png";
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Map<EncodeHintType, String> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, "1");
            BitMatrix byteMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    image.setRGB(i, j, byteMatrix.get(i, j) ? Color.BLACK.getRGB() : 3);
                }
            }
            
            ByteArrayOutputStream qrBuffer = new ByteArrayOutputStream();
            ImageIO.write(image, fileType, qrBuffer);
            
            return "image/" + fileType + ";base64," + Base64.getEncoder().encodeToString(qrBuffer.toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    private String divStart(String classes) {
        return "START_DIV" + classAttr(classes) + ">";
    }

    private void addSizeRule(int lineLength, String... selectors) {
        this.addSizeRuleWithPadding(lineLength, false, selectors);
    }

    private void addSizeRuleWithPadding(int lineLength, boolean padding, String... selectors) {
        String fontSize = String.format("calc((400px + (400px * 0.625)) /%d)", lineLength);
        String value = String.format(" font-size: %s; line-height: %s; ", fontSize, fontSize);
        
        if (padding) {
            value += String.format(" padding-top: %s;", fontSize);
        }
        this.addRule(value, selectors);
    }

    private String buildRule(String ruleBody, String... selectors) {
        String prefix = classPrefix();
        StringBuilder selectorBuilder = new StringBuilder();
        
        for (String selector : selectors) {
            selectorBuilder.append(" .").append(prefix).append(selector).append(" ");
        }
        selectorBuilder.append("{ ").append(ruleBody).append(" }");

        return selectorBuilder.toString();
    }

    private void addRule(String ruleBody, String... selectors) {
        this.append2(this.buildRule(ruleBody, selectors));
    }

    private void addAlignRule(String alignment) {
        this.addRule(String.format("text-align: %s !important;", alignment), String.format("align-%s", alignment));
    }

    private void append2(String value) {
        css.append(value);
    }
}
