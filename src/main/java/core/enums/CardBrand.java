/*
 * Maps card brands to a display name and one or more integer codes, and resolves a brand from a
 * code given as text. Each constant passes its codes as varargs, which the constructor wraps in a
 * list. fromCode then scans every constant in declaration order and compares the decimal text of
 * each code with the input, returning the first hit or null.
 */
package core.enums;

import java.util.Arrays;
import java.util.List;

public enum CardBrand {

    A_VISTA("A Vista", 45),
    ABRAPETITE("Abrapetite", 10142),
    ACCENTIV("Accentiv", 107),
    /**
     * A constant may list codes from several numeric ranges (ACCREDITO has 10185, 172 and 20144),
     * and any of them resolves to that same constant.
     */
    ACCREDITO("ACCredito", 10185, 172, 20144),
    ALELO("Alelo", 10019, 10021, 10022, 10023),
    ALGORIX("Algorix", 161, 20139),
    AMAZON_PRIME("Amazon Prime", 69),
    AMAZONCARD("Amazoncard", 60),
    AMEX("Amex", 4),
    APOLO_CARD("Apolo Card", 95),
    ASCARD("Ascard", 65),
    ASPEB("ASPEB", 108),
    ATACADAO("Atacadao", 163),
    AURA("Aura", 13),
    AVANCARD("AvanCard", 10143),
    AVBR("AVBR", 166),
    BANESCARD("Banescard", 10020, 20036, 35),
    BANESE("Banese", 20092, 91),
    BANPARA("Banpará", 20059, 58),
    BANQUET("Banquet", 10007),
    BANRISUL("Banrisul", 10052, 20085, 84),
    BEN_VISAVALE("Ben VisaVale", 10140, 10141),
    BIGCARD("BigCard", 142),
    BIQ("Biq", 10144),
    BNB_CLUBE("BNB Clube", 10010, 173, 20145),
    BONUS_CBA("Bonus CBA", 10018),
    BONUSCRED("BonusCred", 10145, 143),
    BORBANET("BorbaNet", 140),
    BOTICARIO("Boticario", 64),
    BRASIL_CONVENIOS("Brasil Convênios", 174, 20146),
    BRASILCARD("BrasilCard", 10146, 144),
    CABAL("Cabal", 10012, 20003, 30),
    CALCARD("CalCard", 90),
    CARDSYSTEM("Cardsystem", 10017),
    CARREFOUR("Carrefour", 164),
    CDC_CARD("CDC Card", 175, 20147),
    CETELEM("Cetelem", 38),
    CONVENIO_FACIL("Convênio Fácil", 20120),
    CONVENIOS_CARD("Convênios Card", 10147, 145),
    COOPELIFE("Coopelife", 155, 20136),
    COOPERCARD("CooperCard", 10148, 146, 10044, 10056, 10137, 10138, 10172, 20132, 43),
    CREDCESTA("CredCesta", 168),
    CREDIALIMENTACAO("CrediAlimentação", 10149),
    CREDISHOP("Credishop", 71),
    CREDISYSTEM("Credisystem", 57),
    CREDPAR("Credpar", 63),
    CREDZ("CredZ", 70),
    DAYCARD("Daycard", 114, 20115),
    /**
     * Code 0 is a real entry here, so fromCode("0") returns DESCONHECIDO rather than null.
     */
    DESCONHECIDO("Desconhecido", 0),
    DIAMANTECARD("DiamanteCard", 147),
    DINERS("Diners", 3),
    DISCOVERY("Discovery", 10014),
    ECXCARD("ECXcard", 10186, 181),
    ELO ("Elo", 10013, 10082, 20013, 20032, 31),
    EUCARD("Eucard", 10150),
    FACECARD("FaceCard", 10151),
    FACILCARD("FacilCard", 160),
    FININVEST("Fininvest", 10),
    FLEETCARD("Fleetcard", 10113, 10152),
    FLEXFROTA("FlexFrota", 10117),
    FORTBRASIL("FortBrasil", 137),
    FORTCARD("FortCard", 148),
    GARANTIDO("Garantido", 68),
    GLOBAL_COOPER("Global Cooper", 96),
    GOIASCARD("Goiascard", 62),
    GOLDICARD("Goldicard", 10112),
    GOODCARD("Goodcard", 10015, 10132, 10133, 10134, 10135, 130, 20131),
    GRAALCARD("GraalCard", 176, 20148),
    GRANDCARD("GrandCard", 177, 20149),
    GREENCARD("Greencard", 10005, 10173, 10174, 10175),
    HIPERCARD("Hipercard", 12, 20037),
    HUBPREPAID("HubPrepaid", 10116),
    ICARDS("Icards", 132),
    ITACARD("Itacard", 178, 20150),
    JCB("JCB", 11),
    JETCARD("JetCard", 149),
    JETPAR("Jetpar", 66),
    LEADER("Leader", 119),
    LECARD("Lecard", 10153),
    LIBERCARD("Libercard", 10077, 73),
    LIFECARD("LifeCard", 10183, 170, 20142),
    LIV("Liv", 153, 20134),
    LOSANGO("Losango", 14),
    MARKETPAY("MarketPay", 169),
    MASTERCARD("Mastercard", 2, 20001),
    MAXXCARD("Maxxcard", 67),
    MAXXICARD("Maxxicard", 20072, 20073, 20074, 20075),
    MAXXVAN("MaxxVan", 105, 20106),
    NUTRICARD("Nutricard", 10154),
    NUTRICASH("Nutricash", 10004, 10053),
    ONECARD("OneCard", 150),
    PAGSIMPLES("PagSimples", 131),
    PAO_DE_ACUCAR("Pão de Açucar", 9),
    PEELA("Peela", 10076, 78),
    PERSONALCARD("PersonalCard", 10182, 151, 20141),
    PERSONALIDADE_CARD("Personalidade Card", 157),
    PLANVALE("Planvale", 10006, 10051, 10071, 10072, 10073, 10074, 10075),
    POLICARD("Policard", 10016, 10162, 10163, 10164, 10165, 10166, 10167, 10168, 10178, 10179, 20034, 33),
    PORTALCARD("Portalcard", 10181, 165, 20140),
    PRA_TI("Pra Ti", 97),
    PRIVATE_LABEL("Private Label", 20007, 7),
    QUALITA_CARD("Qualità Card", 10100, 99),
    REDEMED("Redemed", 179),
    REDESHOP("Redeshop", 8),
    REFEISUL("Refeisul", 10088, 10089, 87),
    RG_CARD("RG Card", 158),
    ROTACARD("Rotacard", 10161),
    RVCARDS("RVCards", 118),
    SAPORE("Sapore", 10009),
    SENFF("Senff", 10155, 10169, 10170, 10171),
    SIANET("Sianet", 180, 20151),
    SICREDI("Sicredi", 20042, 41),
    SIDECARD("Sidecard", 6),
    SINDPLUS("SindPlus", 10156),
    SINDSPAM("Sindspam", 156, 20138),
    SODEXO("Sodexo", 10003, 10028, 10029, 10030, 10031, 10032, 10033),
    SOFTNEX("SoftNex", 10129, 127, 20128),
    SOLLO("Sollo", 5),
    SOLUCARD("Solucard", 162),
    SOROCRED("Sorocred", 10037, 15, 20071),
    SUPPERCARD("SupperCard", 98),
    SYSTEMFARMA("SystemFarma", 152),
    TAURUS_CARD("Taurus Card", 159),
    TECBIZ("TecBiz", 101),
    TELENET("Telenet", 10122, 10123, 121, 20137),
    TICKET("Ticket", 10001, 10024, 10025, 10026, 10027, 10054),
    TICKETLOG("TicketLog", 10125, 124, 20126),
    TODO("Todo", 10103, 102),
    TRICARD("Tricard", 93, 94),
    TRIOCARD("TrioCard", 10184, 171, 20143),
    TRUCKPAG("TruckPag", 10187),
    UP("Up", 10079, 10080, 10081),
    USECRED("Usecred", 10157),
    VALE_EXPRESS("Vale Express", 10110, 109, 20111),
    VALECARD("Valecard", 10011, 10055),
    VALEFACIL("Valefácil", 10046),
    VALEFROTA("Valefrota", 10040),
    VALEMULTI("Valemulti", 10039),
    VALESHOP("Valeshop", 10158, 10180),
    VECELL_CARD("Vecell Card", 104),
    VEGASCARD("Vegascard", 10159, 141, 20133),
    VELOE("Veloe", 10136),
    VERDECARD("VerdeCard", 20152, 86),
    VEROCHEQUE("Verocheque", 10008, 10090, 10176, 10177),
    VISA("", 1, 10002, 20002),
    VOXCRED("VoxCred", 138),
    VR_BENEFICIOS("VR Benefícios", 10047, 10048, 10049, 10050, 10070, 10083),
    VSCARD("VSCard", 10160),
    VUON("Vuon", 167),
    WIZEO("Wizeo", 10139),
    YAMADA("Yamada", 61);

    private final String displayName;
    /**
     * Fixed-size list from Arrays.asList, backed by the constructor's varargs array and handed out
     * as-is by getCodes.
     */
    private final List<Integer> codes;

    CardBrand(String displayName, Integer... codes) {
        this.displayName = displayName;
        // Arrays.asList wraps the array without copying. Add or remove on the result throws
        // UnsupportedOperationException, while set writes through to this constant's codes.
        this.codes = Arrays.asList(codes);
    }

    /**
     * Linear search over all constants and all their codes, so cost grows with the total code
     * count. A code listed under more than one brand resolves to the earliest declared one.
     */
    public static CardBrand fromCode(String code) {
        // Null or empty text returns null, the same result as an unmatched code, so callers cannot
        // tell the two apart.
        if (code == null || code.isEmpty()) {
            return null;
        }

        // For input "45" the first constant, A_VISTA, matches on its only code and the method
        // returns at once. For "20145" the loop runs until the third code of BNB_CLUBE.
        for (CardBrand brand : CardBrand.values()) {
            for (Integer codeValue : brand.getCodes()) {
                // Compares strings, not numbers: the input must be the exact decimal form. So
                // "172" finds ACCREDITO, but "0172", " 172" or "+172" return null.
                if (codeValue.toString().equals(code)) {
                    return brand;
                }
            }
        }
        return null;
    }

    /**
     * Returns the same list instance on every call, in the order the constant declared its codes.
     */
    public List<Integer> getCodes() {
        return codes;
    }

    public String getDisplayName() {
        return displayName;
    }
}
