/*
 * Names the ways of reaching a printer and creates the matching Printer implementation. parse
 * accepts any letter case and wraps bad input in InvalidParameterException. createPrintMethod maps
 * most constants to one class each; DIRECT and GENERIC share the default branch, which inspects
 * the configured port to choose between Direct and Ethernet.
 */
package br.com.mibezo.core.enums;

import br.com.mibezo.core.Printer;
import br.com.mibezo.core.PrintUtils;
import br.com.mibezo.core.PrinterDevice;
import br.com.mibezo.core.exceptions.InvalidParameterException;
import br.com.mibezo.core.printmethods.Direct;
import br.com.mibezo.core.printmethods.Ethernet;
import br.com.mibezo.core.printmethods.Fake;
import br.com.mibezo.core.printmethods.Serial;
import br.com.mibezo.core.printmethods.Spooler;
import br.com.mibezo.core.printmethods.SpoolerA4;
import br.com.mibezo.core.printmethods.Usb;
import br.com.mibezo.core.printmethods.dll.Dll;

public enum CommunicationType {

    FAKE,

    DIRECT,

    GENERIC,

    DLL,

    USB,

    ETHERNET,

    SPOOLER,

    A4,

    SERIAL;

    public static CommunicationType parse(final String communicationType) throws Exception {
        try {
            return CommunicationType.valueOf(communicationType.toUpperCase());
        } catch (Exception e) {
            throw new InvalidParameterException("communicationType", communicationType);
        }
    }

    public Printer createPrintMethod(final PrinterDevice config) {
        switch (this) {
            case DLL:
                return new Dll();
            case SPOOLER:
                return new Spooler();
            case USB:
                return new Usb();
            case A4:
                return new SpoolerA4();
            case SERIAL:
                return new Serial();
            case ETHERNET:
                return new Ethernet();
            case FAKE:
                return new Fake();
            default:
                // Without a config there is no port to inspect, so Direct is used.
                if (config == null) {
                    return new Direct();
                }

                // An IP address or a host:port value means a network printer
                final String port = config.getPort();
                if (port == null || (!PrintUtils.isIpAddress(port) && !port.contains(":"))) {
                    return new Direct();
                }

                return new Ethernet();
        }
    }
}
