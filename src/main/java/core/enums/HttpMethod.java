package core.enums;

public enum HttpMethod {
    GET,
    SHOW,
    POST,
    PUT,
    DELETE
}
