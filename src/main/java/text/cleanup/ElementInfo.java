/*
 * Holds one parsed XML element: its dotted ancestor path as the name, its text, its index in
 * document order and its attributes. appendName adds path segments, truncateName computes the path
 * without the last one, and copy makes a shallow snapshot.
 */
package text.cleanup;

import java.util.HashMap;
import java.util.Map;

public class ElementInfo {

    private String name;
    private String text;
    private Integer position;
    private Map<String, String> attributes;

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
        // Null or empty segments are ignored, and a dot joins the rest: a null name plus "a" gives
        // "a", then "b" gives "a.b".
        if (name == null || name.isEmpty()) return;
        this.setName((this.hasName() ? this.getName() + "." : "") + name);
    }

    /**
     * Cuts before the last ".name", or before the last bare match when there is none. So "a.b"
     * with "b" gives "a", and "a" with "a" gives "". The stored name is left unchanged, and the
     * name must be non-null.
     */
    public String truncateName(String name) {
        String result = this.getName();
        int pos = result.lastIndexOf("." + name);
        if (pos < 0) {
            pos = result.lastIndexOf(name);
        }
        if (pos >= 0) {
            result = result.substring(0, pos);
        }
        return result;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Map<String, String> getAttributes() {
        // Creating the map on first use lets callers put entries without a null check.
        if (this.attributes == null) {
            this.setAttributes(new HashMap<>());
        }
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public ElementInfo copy() {
        var obj = new ElementInfo();
        obj.setName(this.name);
        obj.setText(this.text);
        obj.setPosition(this.position);
        // The same map instance is passed on, so the copy and the original share attributes until
        // one of them is given a new map.
        obj.setAttributes(this.attributes);
        return obj;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
