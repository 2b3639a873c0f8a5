/*
 * Shortens a free-text field description to a short label. It strips parenthesized text, cuts at
 * markers such as example notes, line breaks, sentence breaks and format hints, corrects a fixed
 * list of spellings and accents, then trims trailing punctuation. For example, "Codigo do produto
 * (GTIN). Ex.: 123" loses "(GTIN)", is cut at the ". " that follows, becomes "Código do produto"
 * through the replacements, and is then trimmed.
 */
package text.cleanup;

public class DescriptionCleaner {

    public static String cleanDescription(FieldInfo description, String s) {
        // Null input comes back as null, and blank input as the empty string, with no other
        // processing.
        if (s == null) {
            return s;
        }
        s = s.trim();
        if (s.isEmpty()) {
            return s;
        }
        // Removes each non-nested parenthesized group together with its parentheses. An empty "()"
        // stays, because the pattern needs at least one character inside.
        s = s.replaceAll("\\([^\\)]+\\)", "");
        // Every cut below requires its marker past position 0, so a description that starts with a
        // marker is not reduced to nothing. This search is case-sensitive, so "Ex.:" does not
        // match here.
        int idx = s.lastIndexOf("ex.:");
        if (idx > 0) {
            s = s.substring(0, idx);
        }
        idx = s.lastIndexOf("(Ex.");
        if (idx > 0) {
            s = s.substring(0, idx);
        }
        int i = s.indexOf("\n");
        if (i > 0) {
            s = s.substring(0, i);
        }
        i = s.indexOf(". ");
        if (i > 0) {
            s = s.substring(0, i);
        }
        int i2 = s.lastIndexOf(":");
        // Only a colon after the seventh character cuts: in "CST: situação" the colon sits at
        // index 3 and is kept.
        if (i2 > 6) {
            s = s.substring(0, i2);
        }
        int i3 = s.indexOf("//");
        if (i3 > 0) {
            s = s.substring(0, i3);
        }
        idx = s.lastIndexOf("no formato");
        if (idx > 0) {
            s = s.substring(0, idx);
        }
        if (s.endsWith("formato")) {
            idx = s.lastIndexOf("formato");
            if (idx > 0) {
                s = s.substring(0, idx);
            }
        }
        if (s.endsWith("compostas por")) {
            idx = s.lastIndexOf("compostas por");
            if (idx > 0) {
                s = s.substring(0, idx);
            }
        }
        i = s.lastIndexOf(", informar");
        if (i > 0) {
            s = s.substring(0, i);
        }
        // Each replaceAll takes a regular expression, and the steps run in the written order, so
        // each pattern sees the output of the ones before it. The "\\s+" step collapses every
        // whitespace run to a single space.
        s = s.replaceAll("Cfop", "CFOP")
                .replaceAll("([sS])(erial)", "$1érie")
                .replaceAll("\\s+", " ")
                .replaceAll("oepração", "operação")
                .replaceAll("contingência contingência", "contingência")
                .replaceAll("infromações", "informações")
                .replaceAll("ü", "u")
                .replaceAll("scricao", "scrição")
                .replaceAll("Codigo", "Código")
                .replaceAll("aduaneio", "aduaneiro")
                .replaceAll("subapuração", "sub apuração")
                .replaceAll("ínicio", "início")
                .replaceAll("diferemento", "diferimento")
                .replaceAll("anterirmente", "anteriormente")
                .replaceAll("Exibilidade", "Exigibilidade")
                .replaceAll("interestarduais", "interestarduais")
                .replaceAll("Previdêncica", "Previdência")
                .replaceAll("munícipio", "município")
                .replaceAll("Digito", "Dígito")
                .replaceAll("suspenção", "suspensão")
                .replaceAll("tributaria", "tributária")
                .replaceAll("sincrono", "síncrono")
                .replaceAll("Recido", "Recibo")
                .replaceAll("permtido", "permitido")
                .replaceAll("interestarduais", "interestaduais")
                .replaceAll("CréditoPresumido", "Crédito Presumido")
                .replaceAll("FiscalUtilizar", "Fiscal")
                .replaceAll("([tT])ributção", "$1ributação")
                .replaceAll("([tT])ributaria", "$1ributária")
                .replaceAll("([sS])ubstuicao", "$1ubstituição")
                .replaceAll("([nN])umero", "$1úmero")
                .replaceAll("([sS])ubstituicao", "$1ubstituição")
                .replaceAll("([iI])ndentificador", "$1dentificador")
                .replaceAll("([aA])gropecurários", "$1gropecuários")
                .replaceAll("\\b([pP])ais\\b", "$1aís")
                .replaceAll("([aA])liquota", "$1líquota");
        if (s.endsWith("própri")) {
            s = s.replaceAll("própri", "própria");
        }
        if ((idx = s.lastIndexOf("alterado para")) > 0) {
            s = s.substring(0, idx);
        }
        // Removes a number range written with an en dash after a space, such as " 1 – 99".
        s = s.replaceAll(" \\d+\\s–\\s\\d+", "")
                .trim();
        // drop trailing punctuation left over after the cuts above
        while (s.endsWith("-") || s.endsWith(",") || s.endsWith(".") || s.endsWith(":")) {
            s = s.substring(0, s.length() - 1)
                    .trim();
        }
        return s.trim();
    }

}
