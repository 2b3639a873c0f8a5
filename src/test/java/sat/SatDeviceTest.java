package sat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/** A sale and its cancel through SatDevice, on the Tanca adapter and the stand-in SAT library. */
class SatDeviceTest {

    private static final String SALE = "<CFe><infCFe versaoDadosEnt=\"0.08\"><ide><CNPJ>16716114000172</CNPJ>"
            + "<signAC>SGR-SAT</signAC><numeroCaixa>001</numeroCaixa></ide><emit><CNPJ>14200166000166</CNPJ>"
            + "<IE>111111111111</IE><indRatISSQN>N</indRatISSQN></emit><dest><CPF>12345678909</CPF></dest>"
            + "<det nItem=\"1\"><prod><cProd>1</cProd><xProd>CAFE</xProd><CFOP>5102</CFOP><uCom>UN</uCom>"
            + "<qCom>2.0000</qCom><vUnCom>3.50</vUnCom><indRegra>A</indRegra></prod></det>"
            + "<total/><pgto><MP><cMP>01</cMP><vMP>10.00</vMP></MP></pgto></infCFe></CFe>";

    @Test
    void sellsThenCancelsTheLastSale() {
        SatDevice sat = new SatDevice(SatManufacturer.TANCA, null);

        JsonObject sale = sat.sale("123456789", SALE);
        assertFalse(sale.get(SatKeys.ERROR).getAsBoolean());
        assertEquals("06000", sale.get(SatKeys.RESPONSE_KEY_E).getAsString());
        String key = sale.get(SatKeys.QUERY_KEY).getAsString();
        assertTrue(key.matches("CFe\\d{44}"));
        assertEquals("7.00", sale.get(SatKeys.CFE_TOTAL_VALUE).getAsString());
        assertEquals("12345678909", sale.get(SatKeys.CPF_CNPJ).getAsString());
        assertTrue(sale.get(SatKeys.TIMESTAMP).getAsString().matches("\\d{14}"));
        assertTrue(sale.get(SatKeys.CFE_FILE).getAsString().contains("<infCFe Id=\"" + key + "\""));

        String cancel = "<CFeCanc><infCFe chCanc=\"" + key + "\"><ide><CNPJ>16716114000172</CNPJ><signAC>SGR-SAT</signAC>"
                + "<numeroCaixa>001</numeroCaixa></ide><emit/><dest/><total/></infCFe></CFeCanc>";
        JsonObject canceled = sat.cancelSale("123456789", key, cancel);
        assertFalse(canceled.get(SatKeys.ERROR).getAsBoolean());
        assertEquals("07000", canceled.get(SatKeys.RESPONSE_KEY_E).getAsString());
        assertEquals("7.00", canceled.get(SatKeys.CFE_TOTAL_VALUE).getAsString());
        assertTrue(canceled.get(SatKeys.CFE_FILE).getAsString().startsWith("<CFeCanc>"));
        assertTrue(canceled.get(SatKeys.CFE_FILE).getAsString().contains("chCanc=\"" + key + "\""));

        // the sale is cancelled once: the SAT's 6-field refusal maps to the error names
        JsonObject again = sat.cancelSale("123456789", key, cancel);
        assertTrue(again.get(SatKeys.ERROR).getAsBoolean());
        assertEquals("07002", again.get(SatKeys.RESPONSE_KEY_E).getAsString());
        assertEquals("Cupom invalido", again.get(SatKeys.MESSAGE).getAsString());
        assertFalse(again.has(SatKeys.CFE_FILE));
    }
}
