package core.kds.model;

public class PaymentMethodFilter implements Filter<PaymentMethodFilter> {
}
