/*
 * Enumerates the kinds of personal or company document values the model can label.
 */
package tef.model;

public enum DocumentType {
    CPF,
    CNPJ,
    RG,
    BIRTH_DATE,
    PHONE
}
