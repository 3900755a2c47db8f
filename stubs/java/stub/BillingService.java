/*
 * Stand-in for the store's billing service, which is not rebuilt here. Every purchase answers
 * unpaid; only a test's own call to answerPaidForTest changes that.
 */
package stub;

public final class BillingService {

    private static boolean paid = false;

    private BillingService() {
    }

    public static void answerPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    /** Returns whether productId was paid for. */
    public static boolean purchase(String productId) {
        return paid;
    }
}
