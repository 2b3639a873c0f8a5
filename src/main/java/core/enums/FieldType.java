package core.enums;

/**
 * Tipos de campo conferidos pela anotação @Validate (ver app.validation.rule.TypeRule).
 */
public enum FieldType {
    STRING,
    DATE,
    DATETIME,
    DATETIME_FULL,
    CPF,
    CNPJ,
    RG,
    CEP,
    EMAIL,
    TIMESTAMP,
    NUMBER,
    BOOLEAN,
    INTEGER,
    DOUBLE,
    PHONE,
    ARRAY,
    OBJECT
}
