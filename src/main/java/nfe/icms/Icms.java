/*
 * Models one item's ICMS data, keyed by a CST string fixed at construction, and drives both its
 * computation and its XML. The three calcular methods share state through valorBc:
 * calcularBaseIcms fills it, and calcularValorIcms and calcularFcp read it, so they must run in
 * that order. Each method stores its result as formatted text and returns that text parsed back.
 * validate checks field groups by CST and accepts only eleven listed codes. writeXml picks the
 * element set by CST and folds 40, 41 and 50 into one group.
 */
package nfe.icms;

import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.ExemptionReason;
import nfe.codigos.GoodsOrigin;
import nfe.codigos.IcmsBasisMethod;
import nfe.codigos.ModBcStMode;
import nfe.group.XmlGroup;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class Icms extends XmlGroup {

    private GoodsOrigin origem;
    /**
     * Final and set once by the constructor, and every switch and list check below keys on it.
     * Because a switch on a null String throws NullPointerException, the calcular methods and
     * writeXml require a non-null value.
     */
    private final String cst;
    private IcmsBasisMethod modBc;
    private String valorBc;
    private String aliquota;
    private String valorIcms;
    private ModBcStMode modBcSt;
    private String mva;
    /**
     * Shared by pRedBC and pRedBCST. CSTs 10 and 30 write it as pRedBCST, 20, 51 and 90 as pRedBC,
     * and 70 as both. calcularBaseIcms also uses it for CST 20.
     */
    private String percentualReducao;
    private String codigoBeneficio;
    private String valorIcmsSubstituto;
    private String valorBcSt;
    private String aliquotaSt;
    private String valorIcmsSt;
    private String valorDesonerado;
    private ExemptionReason motivoDesoneracao;
    private String valorIcmsOp;
    private String percentualDiferimento;
    private String valorIcmsDiferido;
    private String valorBcStRetido;
    private String valorIcmsStRetido;
    private String percentualFcp;
    private String valorFcp;
    /**
     * calcularFcp sets this from valorBc for CSTs 20, 51 and 90; validate requires it only for CST
     * 20.
     */
    private String valorBcFcp;

    /**
     * Only the CST is set here; every other field stays null until its setter or a calcular method
     * fills it.
     */
    public Icms(String cst) {
        this.cst = cst;
    }

    /**
     * CST 00 takes the given total as it is. CST 20 multiplies the total by reductionFactor of one
     * and the reduction percentage. Any other CST keeps the valorBc already set, and whichever
     * branch runs, the result is reformatted into valorBc.
     */
    public BigDecimal calcularBaseIcms(BigDecimal baseTotal) {
        BigDecimal baseIcms =
                switch (getCst()) {
                    case "00" -> baseTotal;
                    case "20" -> baseTotal.multiply(XmlUtil.reductionFactor(BigDecimal.ONE, getPercentualReducao()));
                    default -> XmlUtil.toBigDecimal(getValorBc());
                };
        // Storing formatted text and parsing it back makes the returned base equal to the vBC that
        // writeXml emits. The later calcular steps read this stored text, not the unrounded
        // product.
        setValorBc(XmlUtil.formatAmount(baseIcms));
        return XmlUtil.toBigDecimal(getValorBc());
    }

    /**
     * Only CSTs 00 and 20 compute vICMS, as percentOf the stored base and rate. Other CSTs return
     * the valorIcms already set, so an item with CST 10 or 70 needs that value supplied by hand,
     * because validate requires it.
     */
    public BigDecimal calcularValorIcms() {
        List<String> codigos = Arrays.asList("00", "20");
        if (codigos.contains(getCst())) {
            setValorIcms(XmlUtil.formatAmount(XmlUtil.percentOf(getValorBc(), getAliquota())));
        }
        return XmlUtil.toBigDecimal(getValorIcms());
    }

    public BigDecimal calcularFcp() {
        // CST 00 computes FCP from valorBc without touching valorBcFcp. CSTs 20, 51 and 90 first
        // copy valorBc into valorBcFcp; for example, CST 51 with valorBc "200.00" leaves
        // valorBcFcp as "200.00". Every other CST reformats the valorFcp already set.
        BigDecimal fcp = switch (getCst()) {
            case "00" -> XmlUtil.percentOf(getValorBc(), getPercentualFcp());
            case "20", "51", "90" -> {
                setValorBcFcp(getValorBc());
                yield XmlUtil.percentOf(getValorBc(), getPercentualFcp());
            }
            default -> XmlUtil.toBigDecimal(getValorFcp());
        };
        // As in the other calcular methods, the stored text is what gets returned, so the result
        // matches the vFCP output.
        setValorFcp(XmlUtil.formatAmount(fcp));
        return XmlUtil.toBigDecimal(getValorFcp());
    }

    public String getCst() {
        return cst;
    }

    public GoodsOrigin getOrigem() {
        return origem;
    }

    public void setOrigem(GoodsOrigin origem) {
        this.origem = origem;
    }

    public IcmsBasisMethod getModBc() {
        return modBc;
    }

    public void setModBc(IcmsBasisMethod modBc) {
        this.modBc = modBc;
    }

    public String getValorBc() {
        return valorBc;
    }

    public void setValorBc(String valorBc) {
        this.valorBc = valorBc;
    }

    public String getAliquota() {
        return aliquota;
    }

    public void setAliquota(String aliquota) {
        this.aliquota = aliquota;
    }

    public String getValorIcms() {
        return valorIcms;
    }

    public void setValorIcms(String valorIcms) {
        this.valorIcms = valorIcms;
    }

    public ModBcStMode getModBcSt() {
        return modBcSt;
    }

    public void setModBcSt(ModBcStMode modBcSt) {
        this.modBcSt = modBcSt;
    }

    public String getMva() {
        return mva;
    }

    public void setMva(String mva) {
        this.mva = mva;
    }

    public String getPercentualReducao() {
        return percentualReducao;
    }

    public void setPercentualReducao(String percentualReducao) {
        this.percentualReducao = percentualReducao;
    }

    public String getCodigoBeneficio() {
        return codigoBeneficio;
    }

    public void setCodigoBeneficio(String codigoBeneficio) {
        this.codigoBeneficio = codigoBeneficio;
    }

    public String getValorIcmsSubstituto() {
        return valorIcmsSubstituto;
    }

    public void setValorIcmsSubstituto(String valorIcmsSubstituto) {
        this.valorIcmsSubstituto = valorIcmsSubstituto;
    }

    public String getValorBcSt() {
        return valorBcSt;
    }

    public void setValorBcSt(String valorBcSt) {
        this.valorBcSt = valorBcSt;
    }

    public String getAliquotaSt() {
        return aliquotaSt;
    }

    public void setAliquotaSt(String aliquotaSt) {
        this.aliquotaSt = aliquotaSt;
    }

    public String getValorIcmsSt() {
        return valorIcmsSt;
    }

    public void setValorIcmsSt(String valorIcmsSt) {
        this.valorIcmsSt = valorIcmsSt;
    }

    public String getValorDesonerado() {
        return valorDesonerado;
    }

    public void setValorDesonerado(String valorDesonerado) {
        this.valorDesonerado = valorDesonerado;
    }

    public ExemptionReason getMotivoDesoneracao() {
        return motivoDesoneracao;
    }

    public void setMotivoDesoneracao(ExemptionReason motivoDesoneracao) {
        this.motivoDesoneracao = motivoDesoneracao;
    }

    public String getValorIcmsOp() {
        return valorIcmsOp;
    }

    public void setValorIcmsOp(String valorIcmsOp) {
        this.valorIcmsOp = valorIcmsOp;
    }

    public String getPercentualDiferimento() {
        return percentualDiferimento;
    }

    public void setPercentualDiferimento(String percentualDiferimento) {
        this.percentualDiferimento = percentualDiferimento;
    }

    public String getValorIcmsDiferido() {
        return valorIcmsDiferido;
    }

    public void setValorIcmsDiferido(String valorIcmsDiferido) {
        this.valorIcmsDiferido = valorIcmsDiferido;
    }

    public String getValorBcStRetido() {
        return valorBcStRetido;
    }

    public void setValorBcStRetido(String valorBcStRetido) {
        this.valorBcStRetido = valorBcStRetido;
    }

    public String getValorIcmsStRetido() {
        return valorIcmsStRetido;
    }

    public void setValorIcmsStRetido(String valorIcmsStRetido) {
        this.valorIcmsStRetido = valorIcmsStRetido;
    }

    public String getPercentualFcp() {
        return percentualFcp;
    }

    public void setPercentualFcp(String percentualFcp) {
        this.percentualFcp = percentualFcp;
    }

    public String getValorFcp() {
        return valorFcp;
    }

    public void setValorFcp(String valorFcp) {
        this.valorFcp = valorFcp;
    }

    public String getValorBcFcp() {
        return valorBcFcp;
    }

    public void setValorBcFcp(String valorBcFcp) {
        this.valorBcFcp = valorBcFcp;
    }

    @Override
    public boolean validate() throws NfeValidationException {
        // CST and origin are checked for every code. The origin label ends with the CST, so for
        // CST 00 it ends in "do ICMS00".
        XmlUtil.requireText(getCst(), "NF-e sem informação de ICMS / ISSQN");
        XmlUtil.requireNotNull(getOrigem(), "a origem da mercadoria (orig) do ICMS" + getCst());

        List<String> codigos;

        // CSTs 00, 10, 20 and 70 carry their own base and tax, so modBC, vBC, pICMS and vICMS are
        // all demanded for them.
        codigos = Arrays.asList("00", "10", "20", "70");
        if (codigos.contains(getCst())) {
            XmlUtil.requireNotNull(getModBc(), "a modalidade de determincação da BC do ICMS (modBC) do ICMS" + getCst());
            XmlUtil.requireText(getValorBc(), "o valor da BC do ICMS (vBC) do ICMS" + getCst());
            XmlUtil.requireText(getAliquota(), "a alíquota do imposto (pICMS) do ICMS" + getCst());
            XmlUtil.requireText(getValorIcms(), "a Valor do ICMS (vICMS) do ICMS" + getCst());
        }

        codigos = Arrays.asList("00", "20");
        if (codigos.contains(getCst())) {
            // Each call passes one FCP field as the value and the other as its partner, and the
            // second call reverses them. Whatever requireTextIfOther enforces therefore holds in
            // both directions for pFCP and vFCP.
            XmlUtil.requireTextIfOther(getPercentualFcp(), getValorFcp(), "alíquota do imposto (pFCP) do ICMS" + getCst());
            XmlUtil.requireTextIfOther(getValorFcp(), getPercentualFcp(), "alíquota do imposto (vFCP) do ICMS" + getCst());
        }

        codigos = Arrays.asList("30", "40", "41", "50", "70");
        if (codigos.contains(getCst())) {
            // The exempted amount and its reason are paired the same way in both directions. The
            // reason is an enum, so this pair goes through requireObjectIfOther.
            XmlUtil.requireObjectIfOther(getValorDesonerado(), getMotivoDesoneracao(), "o Valor do ICMS desonerado junto do Motivo da desoneração do ICMS do ICMS" + getCst());
            XmlUtil.requireObjectIfOther(getMotivoDesoneracao(), getValorDesonerado(), "o  junto do Motivo da desoneração Valor do ICMS desonerado do ICMS" + getCst());
        }

        codigos = Arrays.asList("10", "30", "70");
        if (codigos.contains(getCst())) {
            // CSTs 10, 30 and 70 demand the full ST set of modBCST, vBCST, pICMSST and vICMSST;
            // pMVAST is not checked for any code.
            XmlUtil.requireNotNull(getModBcSt(), "a Modalidade de determinação da BC do ICMS ST (modBCST) do ICMS" + getCst());
            XmlUtil.requireText(getValorBcSt(), "o Valor da BC do ICMS ST (vBCST) do ICMS" + getCst());
            XmlUtil.requireText(getAliquotaSt(), "o Alíquota do imposto do ICMS ST do ICMS" + getCst());
            XmlUtil.requireText(getValorIcmsSt(), "o Valor do ICMS STdo ICMS" + getCst());
        }

        codigos = Arrays.asList("20", "70");
        if (codigos.contains(getCst())) {
            XmlUtil.requireText(getPercentualReducao(), "o Percentual da Redução de BC (pRedBC) do ICMS" + getCst());
        }

        // CST 20 is the only code whose vBCFCP is required, and running calcularFcp fills it from
        // valorBc.
        if ("20".equals(getCst())) {
            XmlUtil.requireText(getValorBcFcp(), "o Valor da BC do ICMS (vBCFCP) do ICMS" + getCst());
        }

        if ("60".equals(getCst())) {
            // For CST 60 the retained base and the retained tax are paired in both directions.
            XmlUtil.requireTextIfOther(getValorBcStRetido(), getValorIcmsStRetido(), "o Valor da BC do ICMS ST retido junto do Valor do ICMS ST retido do ICMS" + getCst());
            XmlUtil.requireTextIfOther(getValorIcmsStRetido(), getValorBcStRetido(), "o Valor do ICMS ST retido junto do Valor da BC do ICMS ST retido do ICMS" + getCst());
        }

        // The earlier checks run only for matching codes, so an unknown CST passes all of them and
        // is rejected only here, by returning false. A known CST that reaches this line returns
        // true.
        codigos = Arrays.asList("00", "10", "20", "30", "40", "41", "50", "51", "60", "70", "90");
        return codigos.contains(getCst());
    }

    @Override
    public void writeXml() throws Exception {

        // cstGrupo chooses the tag and the field set, while the real CST is still written in the
        // CST element. For CST 41 the output is an ICMS40 tag holding CST 41.
        String cstGrupo = getCst();

        // CSTs 40, 41 and 50 share the ICMS40 group
        List<String> cstsIsentosOuSuspensao = Arrays.asList("40", "41", "50");
        if(cstsIsentosOuSuspensao.contains(cstGrupo)) {
            cstGrupo = "40";
        }

        // orig and CST open the group for every code.
        openTag("ICMS"+cstGrupo);
        writeEnumField("orig", getOrigem());
        writeValue("CST", getCst());

        // Element order inside each case is the output order, and the cases differ: 90 writes vBC
        // before pRedBC, while 20, 51 and 70 write pRedBC first.
        switch (cstGrupo) {
            case "00" -> {
                writeEnumField("modBC", getModBc());
                writeValue("vBC", getValorBc());
                writeValue("pICMS", getAliquota());
                writeValue("vICMS", getValorIcms());
                writeValue("pFCP", getPercentualFcp());
                writeValue("vFCP", getValorFcp());
            }
            // CST 10 has no reduction of its own base, so percentualReducao appears only as
            // pRedBCST.
            case "10" -> {
                writeEnumField("modBC", getModBc());
                writeValue("vBC", getValorBc());
                writeValue("pICMS", getAliquota());
                writeValue("vICMS", getValorIcms());
                writeEnumField("modBCST", getModBcSt());
                writeValue("pMVAST", getMva());
                writeValue("pRedBCST", getPercentualReducao());
                writeValue("vBCST", getValorBcSt());
                writeValue("pICMSST", getAliquotaSt());
                writeValue("vICMSST", getValorIcmsSt());
            }
            case "20" -> {
                writeEnumField("modBC", getModBc());
                writeValue("pRedBC", getPercentualReducao());
                writeValue("vBC", getValorBc());
                writeValue("pICMS", getAliquota());
                writeValue("vICMS", getValorIcms());
                writeValue("vBCFCP", getValorBcFcp());
                writeValue("pFCP", getPercentualFcp());
                writeValue("vFCP", getValorFcp());
                writeValue("vICMSDeson", getValorDesonerado());
                writeEnumField("motDesICMS", getMotivoDesoneracao());
            }
            case "30" -> {
                writeEnumField("modBCST", getModBcSt());
                writeValue("pMVAST", getMva());
                writeValue("pRedBCST", getPercentualReducao());
                writeValue("vBCST", getValorBcSt());
                writeValue("pICMSST", getAliquotaSt());
                writeValue("vICMSST", getValorIcmsSt());
                writeValue("vICMSDeson", getValorDesonerado());
                writeEnumField("motDesICMS", getMotivoDesoneracao());
            }
            case "40" -> {
                writeValue("vICMSDeson", getValorDesonerado());
                writeEnumField("motDesICMS", getMotivoDesoneracao());
            }
            case "60" -> {
                writeValue("vBCSTRet", getValorBcStRetido());
                writeValue("vICMSSTRet", getValorIcmsStRetido());
            }
            // 51 is the only group that writes the benefit code and the operation, deferral and
            // deferred amounts, and it places vICMS after them.
            case "51" -> {
                writeEnumField("modBC", getModBc());
                writeValue("pRedBC", getPercentualReducao());
                writeValue("cBenefRBC", getCodigoBeneficio());
                writeValue("vBC", getValorBc());
                writeValue("pICMS", getAliquota());
                writeValue("vICMSOp", getValorIcmsOp());
                writeValue("pDif", getPercentualDiferimento());
                writeValue("vICMSDif", getValorIcmsDiferido());
                writeValue("vICMS", getValorIcms());
                writeValue("vBCFCP", getValorBcFcp());
                writeValue("pFCP", getPercentualFcp());
                writeValue("vFCP", getValorFcp());
            }
            // 70 writes percentualReducao twice, as pRedBC and as pRedBCST, because the class
            // keeps a single reduction field.
            case "70" -> {
                writeEnumField("modBC", getModBc());
                writeValue("pRedBC", getPercentualReducao());
                writeValue("vBC", getValorBc());
                writeValue("pICMS", getAliquota());
                writeValue("vICMS", getValorIcms());
                writeEnumField("modBCST", getModBcSt());
                writeValue("pMVAST", getMva());
                writeValue("pRedBCST", getPercentualReducao());
                writeValue("vBCST", getValorBcSt());
                writeValue("pICMSST", getAliquotaSt());
                writeValue("vICMSST", getValorIcmsSt());
                writeValue("vICMSDeson", getValorDesonerado());
                writeEnumField("motDesICMS", getMotivoDesoneracao());
            }
            // 90 combines own-tax, FCP, ST and exemption fields but writes no pRedBCST.
            case "90" -> {
                writeEnumField("modBC", getModBc());
                writeValue("vBC", getValorBc());
                writeValue("pRedBC", getPercentualReducao());
                writeValue("pICMS", getAliquota());
                writeValue("vICMS", getValorIcms());
                writeValue("vBCFCP", getValorBcFcp());
                writeValue("pFCP", getPercentualFcp());
                writeValue("vFCP", getValorFcp());
                writeEnumField("modBCST", getModBcSt());
                writeValue("pMVAST", getMva());
                writeValue("pICMSST", getAliquotaSt());
                writeValue("vICMSST", getValorIcmsSt());
                writeValue("vICMSDeson", getValorDesonerado());
                writeEnumField("motDesICMS", getMotivoDesoneracao());
            }
            // Codes outside these cases, which validate rejects, get only orig and CST inside an
            // ICMS tag named after the code.
            default -> {}
        }
    }
}
