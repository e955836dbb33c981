package payment;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the payment service, which is not here. Every payment comes back unpaid, unless a
 * test's own call to {@link #answerPaid(boolean)} sets what the service answers.
 */
public class PaymentGateway {

    public interface ResultListener {
        /** paymentId is the service's reference of a taken payment; null when unpaid. */
        void onResult(boolean paid, String paymentId);
    }

    private static boolean answersPaid;

    /** What the service answers from now on (tests only). */
    public static void answerPaid(boolean paid) {
        answersPaid = paid;
    }

    /** Asks the service to take the amount from the buyer; the answer comes on the main thread. */
    public static void pay(double amount, String currency, String buyerEmail, ResultListener listener) {
        boolean paid = answersPaid && amount > 0;
        String paymentId = paid ? "pay-" + UUID.randomUUID() : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(paid, paymentId));
    }
}
