package tef.ntk;

/**
 * Identificadores das informações trocadas com a PGWebLib (PWINFO_*).
 */
public enum FieldId {

    POSID((short) 0x11),
    AUTNAME((short) 0x15),
    AUTVER((short) 0x16),
    AUTDEV((short) 0x17),
    DESTTCPIP((short) 0x1B),
    MERCHCNPJCPF((short) 0x1C),
    AUTCAP((short) 0x24),
    TOTAMNT((short) 0x25),
    CURRENCY((short) 0x26),
    CURREXP((short) 0x27),
    CARDTYPE((short) 0x29),
    PRODUCTNAME((short) 0x2A),
    DATETIME((short) 0x31),
    REQNUM((short) 0x32),
    AUTHSYST((short) 0x35),
    VIRTMERCH((short) 0x36),
    INSTALLMENTS((short) 0x3C),
    RESULTMSG((short) 0x42),
    CNFREQ((short) 0x43),
    AUTLOCREF((short) 0x44),
    AUTEXTREF((short) 0x45),
    AUTHCODE((short) 0x46),
    RCPTMERCH((short) 0x53),
    RCPTCHOLDER((short) 0x54),
    TRNORIGDATE((short) 0x57),
    TRNORIGNSU((short) 0x58),
    TRNORIGAMNT((short) 0x60),
    TRNORIGAUTH((short) 0x62),
    TRNORIGTIME((short) 0x73),
    CARDPARCPAN((short) 0xC8),
    AUTHTECHUSER((short) 0xF6),
    USINGPINPAD((short) 0x7F01),
    PPCOMMPORT((short) 0x7F02),
    PNDAUTHSYST((short) 0x7F05),
    PNDVIRTMERCH((short) 0x7F06),
    PNDREQNUM((short) 0x7F07),
    PNDAUTLOCREF((short) 0x7F08),
    PNDAUTEXTREF((short) 0x7F09),
    LOCALINFO1((short) 0x7F0A),

    OTHER((short) -1);

    private short code;

    FieldId(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }
}
