package core.enums;

public enum ApportionmentMethod {
    CUMULATIVE
}
