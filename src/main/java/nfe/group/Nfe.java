/*
 * Builds the infNFe root of an invoice from its sections: identification, issuer, recipient,
 * withdrawal and delivery addresses, authorized-download documents, items, transport, total,
 * payment, intermediary, additional info and technical responsible. validate enforces count limits
 * and required sections, then delegates to each section. writeXml emits the Id and versao
 * attributes, then the sections in schema order. Each item goes in a numbered det element together
 * with its own tax group.
 */
package nfe.group;

import cfe.util.XmlBuilder;
import cfe.util.XmlUtil;
import exceptions.NfeValidationException;
import java.util.ArrayList;
import java.util.List;
import nfe.codigos.InvoiceModel;
import nfe.pagamento.PaymentGroup;

public class Nfe extends XmlGroup {

	/**
	 * Defaults to "4.00" with the no-argument constructor; the other constructor replaces it.
	 */
	private String version = "4.00";

	private Identification identification;
	private Issuer issuer;
	private Recipient recipient;
	private LocalAddress withdrawal;
	private LocalAddress delivery;
	private List<AuthorizedXml> documents;
	private List<ItemDetail> items;
	private Transport transport;
	private Total total;
	private PaymentGroup payment;
	private IntermediaryInfo intermediary;
	private AdditionalInfo additionalInfo;
	private TechResponsible techResponsible;

	public Nfe() {
	}

	public Nfe(String version) {
		this.version = version;
	}

	public List<AuthorizedXml> getDocuments() {
		// Like getItems, it creates an empty list on first read, so validate and writeXml never
		// see null lists.
		if (documents == null) {
			documents = new ArrayList<>();
		}
		return documents;
	}

	public void setDocuments(List<AuthorizedXml> documents) {
		this.documents = documents;
	}

	public List<ItemDetail> getItems() {
		if (items == null) {
			items = new ArrayList<>();
		}
		return items;
	}

	public void setItems(List<ItemDetail> items) {
		this.items = items;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Identification getIdentification() {
		return identification;
	}

	public void setIdentification(Identification identification) {
		this.identification = identification;
	}

	public Issuer getIssuer() {
		return issuer;
	}

	public void setIssuer(Issuer issuer) {
		this.issuer = issuer;
	}

	public Recipient getRecipient() {
		return recipient;
	}

	public void setRecipient(Recipient recipient) {
		this.recipient = recipient;
	}

	public LocalAddress getWithdrawal() {
		return withdrawal;
	}

	public void setWithdrawal(LocalAddress withdrawal) {
		this.withdrawal = withdrawal;
	}

	public LocalAddress getDelivery() {
		return delivery;
	}

	public void setDelivery(LocalAddress delivery) {
		this.delivery = delivery;
	}

	public Transport getTransport() {
		return transport;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public Total getTotal() {
		return total;
	}

	public void setTotal(Total total) {
		this.total = total;
	}

	public PaymentGroup getPayment() {
		return payment;
	}

	public void setPayment(PaymentGroup payment) {
		this.payment = payment;
	}

	public IntermediaryInfo getIntermediary() {
		return intermediary;
	}

	public void setIntermediary(IntermediaryInfo intermediary) {
		this.intermediary = intermediary;
	}

	public AdditionalInfo getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(AdditionalInfo additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public TechResponsible getTechResponsible() {
		return techResponsible;
	}

	public void setTechResponsible(TechResponsible techResponsible) {
		this.techResponsible = techResponsible;
	}

	@Override
	public boolean validate() throws Exception {

		// Up to 10 documents are allowed; an 11th throws. Items follow the same rule with a limit
		// of 990.
		if (getDocuments().size() > 10) {
			throw new NfeValidationException(
					"Não pode enviar mais de 10 documentos autorizados a fazer o download da nota fiscal.");
		}

		if (getItems().size() > 990) {
			throw new NfeValidationException(
					"Não pode enviar mais de 990 detalhamentos de produtos e servicos da nota fiscal.");
		}

		// Version, identification and issuer are required before the item check, so their messages
		// come first.
		XmlUtil.requireText(getVersion(), "versão da nota");
		XmlUtil.requireNotNull(getIdentification(), "a seção de identificacao da nota");
		XmlUtil.requireNotNull(getIssuer(), "a seção de emitente da nota");

		if (getItems().isEmpty()) {
			throw new NfeValidationException("É obrigatório informar a seção de detalhamentos dos produtos da nota.");
		}

		// Only model 55 requires a recipient; other models may leave it null.
		if (InvoiceModel.MODELO_55.equals(getIdentification().getModel())) {
			XmlUtil.requireNotNull(getRecipient(), "a seção de destinatario da nota do modelo 55");
		}

		XmlUtil.requireNotNull(getTransport(), "a seção de transporte");
		XmlUtil.requireNotNull(getTotal(), "a seção de total da nota");
		XmlUtil.requireNotNull(getPayment(), "a seção de pagamento da nota");

		// Sections are checked in the order they are written; optional ones may be null here.
		XmlUtil.isEmptyNode(getIdentification());
		XmlUtil.isEmptyNode(getIssuer());
		XmlUtil.isEmptyNode(getRecipient());
		XmlUtil.isEmptyNode(getWithdrawal());
		XmlUtil.isEmptyNode(getDelivery());
		XmlUtil.allValid(getDocuments());
		XmlUtil.allValid(getItems());
		XmlUtil.isEmptyNode(getTotal());
		XmlUtil.isEmptyNode(getTransport());
		XmlUtil.isEmptyNode(getPayment());
		XmlUtil.isEmptyNode(getIntermediary());
		XmlUtil.isEmptyNode(getAdditionalInfo());
		XmlUtil.isEmptyNode(getTechResponsible());

		return true;
	}

	@Override
	public void writeXml() throws Exception {
		openTag("infNFe");

		// The Id is "NFe" followed by the access key; with no identification the attribute value
		// is null.
		writeField("Id", getIdentification() == null ? null : "NFe" + getIdentification().getAccessKey());
		writeField("versao", getVersion());

		writeChild(getIdentification());
		writeChild(getIssuer());
		writeChild(getRecipient());
		writeNamedChild("retirada", getWithdrawal());
		writeNamedChild("entrega", getDelivery());

		writeChildren(getDocuments());

		// Each item goes into its own numbered "det" element, with its product and tax data
		for (int i = 0; i < getItems().size(); i++) {
			XmlBuilder det = createTag("det");
			// nItem is one-based: the first list entry (i = 0) becomes nItem 1.
			det.setIntAttribute("nItem", i + 1);

			det.appendNode(getItems().get(i));
			// The item's product data is added first and its tax group second, both inside the
			// same det.
			det.appendNode(getItems().get(i).getTax());
			// The det is added straight to infNFe, after the documents and before the total.
			getCurrentElement().appendChild(det.getElement());
		}

		writeChild(getTotal());
		writeChild(getTransport());
		writeChild(getPayment());
		writeChild(getIntermediary());
		writeChild(getAdditionalInfo());
		writeChild(getTechResponsible());

	}

}
