/*
 * Turns a SAT CF-e XML into a complement document, reading values through an org.json view of the
 * original while editing the raw XML string with regex helpers. It strips issuer data, signature,
 * totals and emission metadata, then checks each det item against the active product found by its
 * code. Items whose Orig, CST/CSOSN and pICMS already match the product's fiscal setup are
 * dropped. The rest get an ICMS group built from that setup, have vItem moved into vOutro and are
 * renumbered from 1, and an error is raised if no item is left.
 */
package core.fiscal;

import core.data.mongo.ProductDao;
import core.d.c.h.icms.IcmsConfig;
import core.d.c.h.product.ProductTax;
import core.invoice.model.Product;
import exceptions.ValidationException;
import app.system.FormatUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class InvoiceImporter extends SatResponseParser {

	/**
	 * Any failure, such as a missing CFe or infCFe making optJSONObject return null, is printed
	 * and yields null instead of propagating.
	 */
	public String readId(String xml) {
		try {

			JSONObject versionObj = XML.toJSONObject(xml).optJSONObject("CFe").optJSONObject("infCFe");

			return versionObj.optString("Id");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;

	}

	// complete
	public String complete(String xml) throws Exception {
		// Parsed once from the untouched input, so every value read below comes from the original
		// document and not from the edited string.
		JSONObject cfe = XML.toJSONObject(xml).optJSONObject("CFe").optJSONObject("infCFe");

		// remover dados do emissor
		String xmlFinal = replaceTagContent(xml, "infCpl", tagElement("infCpl", cfe.optString("Id")));

		// The non-greedy match stops at the first '>', so the opening tag keeps versaoDadosEnt and
		// loses every other attribute, Id included.
		xmlFinal = xmlFinal.replaceAll("<infCFe[\\s\\S]*?>",
				"<infCFe versaoDadosEnt=\"" + cfe.optString("versaoDadosEnt") + "\">");
		xmlFinal = (xmlFinal.replaceAll("<obsFisco[\\s\\S]*?</obsFisco>", ""));
		xmlFinal = (xmlFinal.replaceAll("<Signature[\\s\\S]*?</Signature>", ""));
	

		// Every qCom in the document is replaced, not just the first one.
		xmlFinal = replaceTagContent(xmlFinal, "qCom",
				tagElement("qCom", FormatUtils.formatDoubleScale(0.0d, 4)));

		xmlFinal = replaceTagContent(xmlFinal, "total", "<total/>");
		// removeTag drops each element together with its content, but only when the tag has no
		// attributes, since the pattern is a literal "<tag>".
		xmlFinal = removeTag(xmlFinal, "vTroco");
		xmlFinal = removeTag(xmlFinal, "cUF");
		xmlFinal = removeTag(xmlFinal, "cNF");
		xmlFinal = removeTag(xmlFinal, "mod");
		xmlFinal = removeTag(xmlFinal, "nserieSAT");
		xmlFinal = removeTag(xmlFinal, "nCFe");
		xmlFinal = removeTag(xmlFinal, "dEmi");
		xmlFinal = removeTag(xmlFinal, "hEmi");
		xmlFinal = removeTag(xmlFinal, "cDV");
		xmlFinal = removeTag(xmlFinal, "tpAmb");
		xmlFinal = removeTag(xmlFinal, "assinaturaQRCODE");

		// Only xNome elements whose text equals the issuer name are removed; Pattern.quote makes
		// regex characters in that name match literally.
		xmlFinal = removeTagWithContent(xmlFinal, "xNome",
				Pattern.quote(cfe.optJSONObject("emit").optString("xNome")));
		xmlFinal = removeTag(xmlFinal, "xFant");
		xmlFinal = removeTag(xmlFinal, "enderEmit");
		xmlFinal = removeTag(xmlFinal, "cRegTrib");

		// org.json yields a single object for one det and an array for several, so both shapes are
		// folded into one array.
		JSONArray itens = cfe.optJSONArray("det");

		if (FormatUtils.isNull(itens)) {
			JSONObject item = cfe.optJSONObject("det");
			if (!FormatUtils.isNull(item)) {
				itens = new JSONArray().put(item);
			}
		}

		if (FormatUtils.isNull(itens)) {
			throw new ValidationException("Não há items para complementar");
		}

		// Numbers go only to rewritten items, so items 1, 2, 3 with item 2 dropped become 1 and 2.
		int itensCompletos = 1;

		for (JSONObject itemObj : (Iterable<JSONObject>) (Iterable) itens) {

			JSONObject prod = itemObj.optJSONObject("prod");
			JSONObject imposto = itemObj.optJSONObject("imposto");

			String cProd = itemObj.optString("nItem");

			// Items are located by their nItem attribute, not by product code, in the already
			// edited string.
			String regex = "<det nItem=\"" + cProd + "\">[\\s\\S]*?</det>";

			Matcher matcher = Pattern.compile(regex).matcher(xmlFinal);
			matcher.reset();
			if (!matcher.find()) {
				throw new ValidationException("Erro na conversão do xml");
			}
			String det = xmlFinal.substring(matcher.start(), matcher.end());

			// Validar produto
			String code = prod.optString("cProd");
			String name = prod.optString("xProd");

			Product product = new ProductDao().findActiveByCode(code);

			if (FormatUtils.isNull(product)) {
				throw new ValidationException("produto " + name + " código " + code + " não encontrado.");
			}

			ProductTax productTax = product.getProductInvoice();
			if (FormatUtils.isNull(productTax)) {
				throw new ValidationException("produto " + name + " não possui configurações fiscais.");
			}

			IcmsConfig imcsConfs = productTax.getIcmsGroup();
			if (FormatUtils.isNull(imcsConfs) || FormatUtils.isNull(imcsConfs.getTributaryGroup())) {
				throw new ValidationException("produto " + name + " possui configurações de icms inválidas.");
			}

			String orig = productTax.getIcmsOrigin();
			String cst = imcsConfs.getTributaryGroup().getCode();
			String percIcms = FormatUtils.formatDoubleMoney(imcsConfs.getPercentIcms());
			// a 3-digit code is a CSOSN (Simples Nacional)
			String cstTag = String.valueOf(cst).length() == 3 ? "CSOSN" : "CST";

			// An item that already carries the configured Orig and CST/CSOSN, and either has no
			// pICMS or has the configured rate, is removed from the output.
			if (det.contains((tagElement("Orig", orig) + tagElement(cstTag, cst)))
					&& (!det.contains("pICMS") || det.contains(tagElement("pICMS", percIcms)))) {
				xmlFinal = xmlFinal.replaceFirst(regex, "");
				continue;
			}

			String metodoIcms = null;
			String icms = tagElement("Orig", orig) + tagElement(cstTag, cst);

			// Codes 00, 20, 90 map to ICMS00 and 900 to ICMSSN900, both with pICMS. 40, 41, 60 map
			// to ICMS40, and 102, 300, 400, 500 map to ICMSSN102.
			if (Arrays.asList("00", "20", "90", "900").contains(cst)) {
				icms += tagElement("pICMS", percIcms);
				metodoIcms = "900".equals(cst) ? "ICMSSN900" : "ICMS00";
			} else if (Arrays.asList("40", "41", "60").contains(cst)) {
				metodoIcms = "ICMS40";
			} else if (Arrays.asList("102", "300", "400", "500").contains(cst)) {
				metodoIcms = "ICMSSN102";
			} else {
				throw new ValidationException("produto " + name + " possui configurações de icms inválidas.");
			}

			// quoteReplacement keeps '$' and '\' in the rebuilt item literal; vOutro takes vItem,
			// then vItem, vProd, vPIS and vCOFINS are removed.
			xmlFinal = xmlFinal.replaceFirst(regex, Matcher.quoteReplacement(
					removeTag(
							removeTag(
									removeTag(
											removeTag(replaceTagContent(replaceTagContent(det, "ICMS",
													tagElement("ICMS", tagElement(metodoIcms, icms))), "vOutro",
													tagElement("vOutro",
															FormatUtils.formatDoubleMoney(prod.optDouble("vItem")))),
													"vItem"),
											"vProd"),
									"vPIS"),
							"vCOFINS")
							.replaceFirst("nItem=\"" + cProd + "\"", "nItem=\"" + (itensCompletos++) + "\"")));
		}

		// Reached when every item was already complete and got removed.
		if (!xmlFinal.contains("</det>")) {
			throw new ValidationException("Não há items para complementar");
		}

		return xmlFinal;

	}

	private String tagElement(String key, String val) {
		return wrapTag(key, "", val);
	}

	private String wrapTag(String key, String attr, String val) {
		return "<" + key + attr + ">" + val + "</" + key + ">";
	}

	private String removeTag(String xml, String tag) {
		return removeTagWithContent(xml, tag, "[\\s\\S]*?");
	}

	private String removeTagWithContent(String xml, String tag, String content) {
		return replaceTagPattern(xml, tag, content, "");
	}

	private String replaceTagContent(String xml, String tag, String element) {
		return replaceTagPattern(xml, tag, "[\\s\\S]*?", element);
	}

	/**
	 * Tag and content go into the regex unescaped, and replaceAll rewrites every match.
	 */
	private String replaceTagPattern(String xml, String tag, String content, String replacement) {
		String pattern = "<" + tag + ">" + content + "</" + tag + ">";
		return xml.replaceAll(pattern, replacement);
	}

	
}
