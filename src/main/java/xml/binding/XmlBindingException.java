/*
 * Checked exception thrown by XmlModel when a field fails validation.
 */
package xml.binding;

public class XmlBindingException extends Exception {
    public XmlBindingException(String transcription) {
        super(transcription);
    }
}
