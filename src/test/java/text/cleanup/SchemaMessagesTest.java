package text.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import nfe.NfeSample;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchemaMessagesTest {

    private static String xml;

    @BeforeAll
    static void signedNfce() throws Exception {
        xml = NfeSample.signedXml(NfeSample.build());
    }

    // messages by field path, in order
    private static Map<String, List<String>> messages(String document) throws Exception {
        Map<String, List<String>> byName = new TreeMap<>();
        SchemaMessages.buildErrorMessages(document).forEach((field, list) -> byName.computeIfAbsent(field.getName(), k -> new java.util.ArrayList<>()).addAll(list));
        return byName;
    }

    @Test
    void nfeThatBreaksTheSchemaGetsMessagesInPortuguese() throws Exception {
        String broken = xml.replaceFirst("<cNF>[0-9]+</cNF>", "")
                .replace("<emit><CNPJ>11222333000181</CNPJ>", "<emit><CNPJ>123</CNPJ>")
                .replace("<xProd>Chopp Pilsen 500ml</xProd>", "<xProd>" + "X".repeat(121) + "</xProd>")
                .replace("<tPag>01</tPag>", "<tPag>07</tPag>");

        assertEquals(Map.of(
                "NFe.infNFe.ide", List.of("É obrigatório informar o campo Código numérico que compõe a Chave de Acesso."),
                "NFe.infNFe.emit.CNPJ", List.of("O valor '123' não tem o formato esperado para o campo Número do CNPJ do emitente."),
                "NFe.infNFe.det.prod.xProd", List.of("O campo Descrição do produto ou serviço aceita no máximo 120 caracteres, informado '" + "X".repeat(121) + "' com 121."),
                "NFe.infNFe.pag.detPag.tPag", List.of("O valor '07' não é permitido para o campo Forma de Pagamento. Valores permitidos: [01, 02, 03, 04, 05, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 90, 99].")),
                messages(broken));
    }

    @Test
    void fieldOutOfOrderIsNotReportedAsMissing() throws Exception {
        String swapped = xml.replaceFirst("(<cNF>[0-9]+</cNF>)(<natOp>Venda</natOp>)", "$2$1");

        assertEquals(Map.of("NFe.infNFe.ide", List.of("O campo Descrição da Natureza da Operação não é permitido nesta posição de Identificação da NF-e. "
                + "Era esperado: [Código numérico que compõe a Chave de Acesso].")), messages(swapped));
    }

    @Test
    void errorInARepeatedGroupNamesItsOccurrence() throws Exception {
        String item = xml.substring(xml.indexOf("<det nItem=\"1\">"), xml.indexOf("</det>") + 6);
        String twoItems = xml.replace(item, item + item.replace("nItem=\"1\"", "nItem=\"2\"").replace("<CFOP>5102</CFOP>", "<CFOP>51X2</CFOP>"));

        assertEquals(Map.of("NFe.infNFe.det.prod.CFOP", List.of("O valor '51X2' não tem o formato esperado para o campo Código Fiscal de Operações e Prestações (2 ª ocorrência).")),
                messages(twoItems));
    }

    @Test
    void descriptionCleanupRewritesWholeWordsOnly() {
        assertEquals("Código do País", DescriptionCleaner.cleanDescription(null, "Codigo do Pais"));
        assertEquals("Informações principais", DescriptionCleaner.cleanDescription(null, "Informações principais"));
    }
}
