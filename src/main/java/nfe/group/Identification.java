/*
 * Builds the ide group of an NF-e. It gathers the invoice's identifying codes, derives the access
 * key and its check digit from them, validates the required ones and writes them under ide. The
 * numeric code and a default emission time are set once in the constructor, and every other value
 * comes from setters. Each date can be given as a Date, formatted as an ISO-8601 timestamp with
 * offset, or as a raw string stored as given. getAccessKey and getCheckDigit rebuild an AccessKey
 * from the current fields on every call, so the cDV written by writeXml reflects the values set at
 * write time.
 */
package nfe.group;

import java.util.Date;

import cfe.util.AccessKey;
import cfe.util.DateUtil;
import cfe.util.HashUtil;
import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import nfe.codigos.ConsumerType;
import nfe.codigos.DanfeFormat;
import nfe.codigos.DestinationScope;
import nfe.codigos.EmissionType;
import nfe.codigos.Environment;
import nfe.codigos.InvoiceFinality;
import nfe.codigos.InvoiceModel;
import nfe.codigos.IntermediaryType;
import nfe.codigos.OperationDirection;
import nfe.codigos.PurchasePresence;
import nfe.codigos.StateCode;

public class Identification extends XmlGroup {

    /**
     * Eight random digits from HashUtil. The field is final with no setter, so the value stays
     * fixed for the life of the instance, and each new Identification gets its own.
     */
    private final String numericCode;
    /**
     * Written verbatim as procEmi; no setter exists.
     */
    private final String procEmiDefault = "0";
    /**
     * Drives both cUF and the state part of the access key, in each case through its IBGE code.
     */
    private StateCode uf;
    private String natureOperation;
    private InvoiceModel model;
    private String accessKeySerie;
    private String serie;
    private String documentNumber;
    private String emissionDate;
    private String yearMonth;
    private String accessKeyUf;
    private String exitDate;
    private OperationDirection operationType;
    private DestinationScope destination;
    private String factGeneratorCity;
    private DanfeFormat printType;
    private EmissionType emissionType;
    private Environment environment;
    private InvoiceFinality finality;
    private ConsumerType finalConsumer;
    private PurchasePresence presence;
    private IntermediaryType intermediary;
    private String processVersion;
    private String contingencyDateTime;
    private String contingencyJustification;

    public Identification() {
        // emissionDate starts as the construction time and keeps that value until setEmissionDate
        // or setEmissionDateRaw replaces it. The pattern yields date, time and offset, for example
        // ending in -03:00.
        this.numericCode = HashUtil.randomDigits(8);
        this.emissionDate = DateUtil.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd'T'HH:mm:ssXXX");
    }

    public InvoiceModel getModel() {
        return this.model;
    }

    public void setModel(InvoiceModel model) {
        this.model = model;
    }

    public String getAccessKey() {
        // Builds a fresh key on each call and caches nothing, so changing any contributing field
        // changes the next result.
        return buildAccessKey().getAccessKey();
    }

    public int getCheckDigit() {
        // Builds its own key from the same fields as getAccessKey, so the digit matches the key
        // for the same field values.
        return buildAccessKey().computeCheckDigit();
    }

    private AccessKey buildAccessKey() {
        // Each setter receives one stored field. getUf, getEmissionType and getModel are
        // dereferenced, so if any of them is null this throws NullPointerException.
        AccessKey result = new AccessKey();
        result.setStateCode(getUf().getIbgeCode());
        result.setYearCode(getYearMonth());
        result.setMonthCode(getAccessKeyUf());
        result.setTaxpayerId(getAccessKeySerie());
        result.setEmissionType(getEmissionType().getCode());
        result.setEmissionKind(getModel().getCode());
        result.setSeries(getSerie());
        result.setRandomCode(getNumericCode());
        // format is true here, unlike for nNF in writeXml, so the key gets the padded form.
        result.setNumber(getDocumentNumberFormatted(true));
        return result;
    }

    public String getEmissionDate() {
        return this.emissionDate;
    }

    public void setEmissionDate(java.util.Date emissionDate) {
        // Uses the same ISO pattern as the constructor's default. A later setEmissionDateRaw
        // replaces the value with its string unformatted.
        this.emissionDate = DateUtil.formatDate(emissionDate, "yyyy-MM-dd'T'HH:mm:ssXXX");
    }

    public void setEmissionDateRaw(String emissionDate) {
        this.emissionDate = emissionDate;
    }

    public Environment getEnvironment() {
        return this.environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public StateCode getUf() {
        return this.uf;
    }

    public void setUf(StateCode uf) {
        this.uf = uf;
    }

    public String getDocumentNumberFormatted(boolean format) {
        // With format false the stored number is returned as is, so "123" stays "123". With true
        // it goes through XmlUtil.padLeft with width 9.
        String result = this.documentNumber;
        if (format) result = XmlUtil.padLeft(result, 9);
        return result;
    }

    public String getAccessKeySerie() {
        return this.accessKeySerie;
    }

    public void setAccessKeySerie(String accessKeySerie) {
        this.accessKeySerie = accessKeySerie;
    }

    public String getNumericCode() {
        return this.numericCode;
    }

    public String getProcEmiDefault() {
        return this.procEmiDefault;
    }

    public String getNatureOperation() {
        return this.natureOperation;
    }

    public void setNatureOperation(String natureOperation) {
        this.natureOperation = natureOperation;
    }

    public String getSerie() {
        return this.serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getDocumentNumber() {
        return this.documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public String getYearMonth() {
        return this.yearMonth;
    }

    public void setYearMonth(String yearMonth) {
        this.yearMonth = yearMonth;
    }

    public String getAccessKeyUf() {
        return this.accessKeyUf;
    }

    public void setAccessKeyUf(String accessKeyUf) {
        // Padding is applied on set, so getAccessKeyUf and the access key always see the width-2
        // value; no raw setter bypasses it.
        this.accessKeyUf = XmlUtil.padLeft(accessKeyUf, 2);
    }

    public String getExitDate() {
        return this.exitDate;
    }

    public void setExitDate(Date exitDate) {
        // Same pattern as dhEmi. setExitDateRaw stores any string unchanged, so callers using it
        // must supply the final text.
        this.exitDate = DateUtil.formatDate(exitDate, "yyyy-MM-dd'T'HH:mm:ssXXX");
    }

    public void setExitDateRaw(String exitDate) {
        this.exitDate = exitDate;
    }

    public OperationDirection getOperationType() {
        return this.operationType;
    }

    public void setOperationType(OperationDirection operationType) {
        this.operationType = operationType;
    }

    public DestinationScope getDestination() {
        return this.destination;
    }

    public void setDestination(DestinationScope destination) {
        this.destination = destination;
    }

    public String getFactGeneratorCity() {
        return this.factGeneratorCity;
    }

    public void setFactGeneratorCity(String factGeneratorCity) {
        this.factGeneratorCity = factGeneratorCity;
    }

    public DanfeFormat getPrintType() {
        return this.printType;
    }

    public void setPrintType(DanfeFormat printType) {
        this.printType = printType;
    }

    public EmissionType getEmissionType() {
        return this.emissionType;
    }

    public void setEmissionType(EmissionType emissionType) {
        this.emissionType = emissionType;
    }

    public InvoiceFinality getFinality() {
        return this.finality;
    }

    public void setFinality(InvoiceFinality finality) {
        this.finality = finality;
    }

    public ConsumerType getFinalConsumer() {
        return this.finalConsumer;
    }

    public void setFinalConsumer(ConsumerType finalConsumer) {
        this.finalConsumer = finalConsumer;
    }

    public PurchasePresence getPresence() {
        return this.presence;
    }

    public void setPresence(PurchasePresence presence) {
        this.presence = presence;
    }

    public IntermediaryType getIntermediary() {
        return this.intermediary;
    }

    public void setIntermediary(IntermediaryType intermediary) {
        this.intermediary = intermediary;
    }

    public String getProcessVersion() {
        return this.processVersion;
    }

    public void setProcessVersion(String processVersion) {
        this.processVersion = processVersion;
    }

    public String getContingencyDateTime() {
        return this.contingencyDateTime;
    }

    public void setContingencyDateTime(Date contingencyDateTime) {
        // Formatted like dhEmi. validate requires it only when the emission type is not NORMAL.
        this.contingencyDateTime = DateUtil.formatDate(contingencyDateTime, "yyyy-MM-dd'T'HH:mm:ssXXX");
    }

    public void setContingencyDateTimeRaw(String contingencyDateTime) {
        this.contingencyDateTime = contingencyDateTime;
    }

    public String getContingencyJustification() {
        return this.contingencyJustification;
    }

    public void setContingencyJustification(String contingencyJustification) {
        this.contingencyJustification = contingencyJustification;
    }

    @Override
    public boolean validate() throws NfeValidationException {
        XmlUtil.requireNotNull(getUf(), "a uniao federativa (cUF) na identificacao da nota");
        XmlUtil.requireText(getNumericCode(), "codigo numerico (cNF) na identificacao da nota");
        XmlUtil.requireText(getNatureOperation(), "a natureza da operacao (natOp) na identificacao da nota");
        XmlUtil.requireNotNull(getModel(), "modelo da nota (mod) na identificacao da nota");
        XmlUtil.requireText(getSerie(), "a serie (serie) na identificacao da nota");
        XmlUtil.requireText(getDocumentNumber(), "numero do documento fiscal (nNF) na identificacao da nota");
        XmlUtil.requireText(getEmissionDate(), "a data de emissão (dhEmi) na identificacao da nota");
        XmlUtil.requireNotNull(getOperationType(), "o tipo de operacao (tpNF) na identificacao da nota");
        XmlUtil.requireNotNull(getDestination(), "o local de destino da operação (idDest) na identificacao da nota");
        XmlUtil.requireText(getFactGeneratorCity(), "o código do municipio de ocorrencia do fato geradors (cMunFG) na identificacao da nota");
        XmlUtil.requireNotNull(getEmissionType(), "o tipo de emissão (tpEmis) na identificacao da nota");
        XmlUtil.requireNotNull(getPrintType(), "o formato de impressão do DANFE (tpImp) na identificacao da nota");
        XmlUtil.requireNotNull(getFinality(), "a finalidade de emissao (finNFe) na identificacao da nota");
        XmlUtil.requireNotNull(getFinalConsumer(), "a indicacao de operacao com consumidor final (indFinal) na identificacao da nota");
        XmlUtil.requireNotNull(getPresence(), "a indicacao de operacao com consumidor final (indPres) na identificacao da nota");
        XmlUtil.requireText(getProcessVersion(), "a versao do processo de emissao da NFe (verProc) na identificacao da nota");
        // dhCont e xJust só existem na emissão em contingência (tpEmis diferente de 1)
        if (!EmissionType.NORMAL.equals(getEmissionType())) {
            XmlUtil.requireText(getContingencyDateTime(), "a data e hora da entrada em contingência (dhCont) na identificacao da nota");
            XmlUtil.requireText(getContingencyJustification(), "a justificativa da entrada em contingencia (xJust) na identificacao da nota");
        }
        return true;
    }

    @Override
    public void writeXml() throws Exception {
        // Element order follows call order. cUF is written as the state's IBGE code rather than
        // through writeEnumField, and nNF uses the unpadded number.
        openTag("ide");
        writeValue("cUF", getUf().getIbgeCode());
        writeValue("cNF", getNumericCode());
        writeValue("natOp", getNatureOperation());
        writeEnumField("mod", getModel());
        writeValue("serie", getSerie());
        writeValue("nNF", getDocumentNumberFormatted(false));
        writeValue("dhEmi", getEmissionDate());
        writeValue("dhSaiEnt", getExitDate());
        writeEnumField("tpNF", getOperationType());
        writeEnumField("idDest", getDestination());
        writeValue("cMunFG", getFactGeneratorCity());
        writeEnumField("tpImp", getPrintType());
        writeEnumField("tpEmis", getEmissionType());
        // cDV is computed at this point by building the access key from the current fields, so it
        // throws if uf, emission type or model is null.
        writeIntField("cDV", getCheckDigit());
        writeEnumField("tpAmb", getEnvironment());
        writeEnumField("finNFe", getFinality());
        writeEnumField("indFinal", getFinalConsumer());
        writeEnumField("indPres", getPresence());
        writeEnumField("indIntermed", getIntermediary());
        writeValue("procEmi", getProcEmiDefault());
        writeValue("verProc", getProcessVersion());
        // dhCont and xJust are written for every emission type, passing whatever they hold,
        // including null when no contingency data was set.
        writeValue("dhCont", getContingencyDateTime());
        writeValue("xJust", getContingencyJustification());
    }
}
