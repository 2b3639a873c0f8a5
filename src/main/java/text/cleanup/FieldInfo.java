/*
 * Describes one schema element: its dotted name, the type it references (kept in path), its tag
 * kind, its documentation label and its occurrence bounds. SchemaParser grows and shrinks the name
 * with appendName and truncateName, fills the label with appendLabel and snapshots entries with
 * copy. SchemaMessages later reads the labels, the bounds and isRequired.
 */
package text.cleanup;

public class FieldInfo {
    private String name;
    private String path;
    private String kind;
    private String label;
    private Integer minOccurs;
    private Integer maxOccurs;

    public boolean hasName() {
        return this.getName() != null && !this.getName().isEmpty();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void appendName(String name) {
        if (name == null || name.isEmpty()) return;
        // Null or empty segments are ignored, and a dot joins the rest, so null then "a" then "b"
        // gives "a.b".
        this.setName((this.hasName() ? this.getName() + "." : "") + name);
    }

    /**
     * Changes the name in place, cutting before the last ".name", or before the last bare match,
     * so "a.b" with "b" becomes "a". The name must be non-null.
     */
    public void truncateName(String name) {
        String result = this.getName();
        int pos = result.lastIndexOf("." + name);
        if (pos < 0) {
            pos = result.lastIndexOf(name);
        }
        if (pos >= 0) {
            result = result.substring(0, pos);
        }
        this.setName(result);
    }

    public boolean hasPath() {
        return this.getPath() != null && !this.getPath().isEmpty();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public boolean hasLabel() {
        return getLabel() != null && !getLabel().isEmpty();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void appendLabel(String label) {
        if (label == null || label.isEmpty()) return;
        // Pieces are joined with no separator, unlike appendName.
        this.setLabel((this.hasLabel() ? this.getLabel() : "") + label);
    }

    public Integer getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(Integer minOccurs) {
        this.minOccurs = minOccurs;
    }

    /**
     * A null value falls back to the default. A null or non-numeric result stores null instead of
     * throwing: (null, null) gives null, ("unbounded", x) gives null and ("2", x) gives 2.
     */
    public void parseMinOccurs(String value, String defaultValue) {
        try {
            if (value == null) {
                value = defaultValue;
            }
            this.minOccurs = Integer.parseInt(value);
        } catch (Exception e) {
            this.minOccurs = null;
        }
    }

    public Integer getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(Integer maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    /**
     * Parses the same way as parseMinOccurs, so maxOccurs="unbounded" is stored as null.
     */
    public void parseMaxOccurs(String value, String defaultValue) {
        try {
            if (value == null) {
                value = defaultValue;
            }
            this.maxOccurs = Integer.parseInt(value);
        } catch (Exception e) {
            this.maxOccurs = null;
        }
    }

    public boolean isRequired() {
        // An unknown minimum counts as required, so only a minimum of 0 or less makes a field
        // optional.
        return this.minOccurs == null || this.minOccurs > 0;
    }

    /**
     * Callers store one snapshot and keep changing another, so a stored entry does not follow
     * later path changes.
     */
    public FieldInfo copy() {
        var obj = new FieldInfo();
        obj.setName(this.name);
        obj.setPath(this.path);
        obj.setLabel(this.label);
        obj.setMinOccurs(this.minOccurs);
        obj.setMaxOccurs(this.maxOccurs);
        return obj;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
