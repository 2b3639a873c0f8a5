/*
 * Names the supported printer command languages and picks the PrinterCommands implementation for a
 * given language, manufacturer and model. parse maps user text to a constant, and createCommands
 * acts as the factory. ESCPOS branches first on manufacturer and then on model, while the label
 * languages PPLB and BPLB choose between two renderers by manufacturer. The rest map to one class
 * each.
 */
package br.com.mibezo.core.enums;

import br.com.mibezo.core.exceptions.InvalidParameterException;
import br.com.mibezo.core.commands.AlignedCommands;
import br.com.mibezo.core.commands.BarcodeCommandBuilder;
import br.com.mibezo.core.commands.CeplCommands;
import br.com.mibezo.core.commands.ControlCodeCommands;
import br.com.mibezo.core.commands.CutCommands;
import br.com.mibezo.core.commands.DoubleWidthCommands;
import br.com.mibezo.core.commands.EmptyCommands;
import br.com.mibezo.core.commands.ExtendedControlCodeCommands;
import br.com.mibezo.core.commands.HexCommands;
import br.com.mibezo.core.commands.LabelRenderer;
import br.com.mibezo.core.commands.LengthPrefixedCommands;
import br.com.mibezo.core.commands.LineFeedCommands;
import br.com.mibezo.core.commands.NarrowFontCommands;
import br.com.mibezo.core.commands.PlainCommands;
import br.com.mibezo.core.commands.PrinterCommands;
import br.com.mibezo.core.commands.SpacedCommands;
import br.com.mibezo.core.commands.StyledCommands;
import br.com.mibezo.core.commands.WideFontCommands;
import br.com.mibezo.core.commands.XmlTagCommands;
import br.com.mibezo.core.commands.ZplCommands;

public enum CommandSet {

    DHTML,

    ESCBEMA,

    ESCPOS,

    PPLB,

    BPLB,

    ZPL,

    BASE64,

    FAKE;

    public static CommandSet parse(final String commandSet) throws InvalidParameterException {
        try {
            // Upper-casing makes the lookup case-insensitive ("zpl" gives ZPL); a null or unknown
            // name fails inside the try and is rethrown as InvalidParameterException carrying the
            // original text.
            return CommandSet.valueOf(commandSet.toUpperCase());
        } catch (Exception e) {
            throw new InvalidParameterException("commandSet", commandSet);
        }
    }

    public PrinterCommands createCommands(final Manufacturer manufacturer, final String model) {
        switch (this) {
            case DHTML:
                return new CeplCommands();
            case ESCPOS:
                // These equals tests are false for a null manufacturer, so null falls through to
                // ControlCodeCommands.
                if (Manufacturer.BEMATECH.equals(manufacturer)) {
                    if ("MP-4200 HS".equals(model)) {
                        return new ExtendedControlCodeCommands();
                    }
                    return new HexCommands();
                } else if (Manufacturer.CONTROLID.equals(manufacturer)) {
                    return new SpacedCommands();
                } else if (Manufacturer.POS58.equals(manufacturer)) {
                    return new LineFeedCommands();
                } else if (Manufacturer.DARUMA.equals(manufacturer)) {
                    if ("DR800L".equals(model)) {
                        return new StyledCommands();
                    }
                    return new AlignedCommands();
                } else if (Manufacturer.TECTOY.equals(manufacturer)) {
                    // A TECTOY model other than "Q4" leaves this branch without returning and gets
                    // ControlCodeCommands below; SWEDA, ELGIN and EPSON behave the same when their
                    // model tests miss.
                    if ("Q4".equals(model))
                        return new NarrowFontCommands();

                } else if (Manufacturer.SWEDA.equals(manufacturer)) {
                    // The exact "SI-250" test runs first; any other model containing "SI-300",
                    // such as "SI-300L", gets WideFontCommands, and the null check guards
                    // contains.
                    if ("SI-250".equals(model))
                        return new EmptyCommands();
                    if (model != null && model.contains("SI-300"))
                        return new WideFontCommands();
                } else if (Manufacturer.ELGIN.equals(manufacturer)) {
                    if ("I8".equals(model))
                        return new CutCommands();
                } else if (Manufacturer.EPSON.equals(manufacturer)) {
                    if (model != null && model.contains("TMT88"))
                        return new DoubleWidthCommands();
                }
                return new ControlCodeCommands();
            case ESCBEMA:
                // ESCBEMA ignores the manufacturer and tests only the model.
                if ("MP-4200 HS".equals(model)) {
                    return new ExtendedControlCodeCommands();
                }
                return new LengthPrefixedCommands();
            case FAKE:
                return new XmlTagCommands();
            case BASE64:
                return new PlainCommands();
            case PPLB:
                // PPLB and BPLB are mirrored: ELGIN gets BarcodeCommandBuilder under PPLB and
                // ARGOX gets LabelRenderer under BPLB, while other manufacturers get the opposite
                // class.
                if (Manufacturer.ELGIN.equals(manufacturer)) {
                    return new BarcodeCommandBuilder();
                }
                return new LabelRenderer();
            case BPLB:
                if (Manufacturer.ARGOX.equals(manufacturer)) {
                    return new LabelRenderer();
                }
                return new BarcodeCommandBuilder();
            case ZPL:
                return new ZplCommands();
        }
        // Every constant returns inside the switch; this line is reached by none of them and only
        // gives the method the trailing return the compiler requires.
        return new ControlCodeCommands();
    }

}
