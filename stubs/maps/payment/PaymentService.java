// Stands in for the PayPal payment service, which cannot be had here: it takes no payment and
// always answers unpaid.
package payment;

public final class PaymentService {

    private PaymentService() {}

    /** Would set up the service for the given client id (live or sandbox); does nothing. */
    public static void start(String merchantName, String clientId, boolean live) {}

    /** Would take the payment; always answers unpaid (false). */
    public static boolean pay(String merchantName, float amount, String item) {
        return false;
    }
}
