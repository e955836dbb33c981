/*
 * onCreate lists the cart's items as title with price behind the currency symbol, shows the total,
 * and prefills the buyer's name, email and phone from the session. Pay hands the total, currency
 * and email field to PaymentGateway.pay, whose callback is onPaymentResult. An order is posted
 * only for a completed payment, and the cart is cleared and the screen finished only after the
 * server accepts that order.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mycourses.CartDialogFragment;
import network.ApiClient;
import payment.PaymentGateway;
import utils.AppPreferences;
import utils.AppUtils;

/**
 * Checkout of the cart: its courses and total with the buyer's details. Paying goes to the
 * payment service; once it has taken the payment, the order is placed with the server, which
 * adds the courses to the buyer's library, and the cart is emptied.
 */
public class BillingDetailsActivity extends AppCompatActivity {
    private ApplicationLevel appLevel;
    private CartDialogFragment cart;
    private String currency;
    private EditText nameEdit;
    private EditText emailEdit;
    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_details);
        appLevel = ApplicationLevel.getInstance();
        setTitle(appLevel.getLabel(R.string.billing_title, "billing_title"));
        cart = CartDialogFragment.getInstance();
        List<JSONObject> items = cart.getItems();
        // The first item's currency is used for every row and the total; an empty cart gives ""
        // and a disabled pay button.
        currency = items.isEmpty() ? "" : items.get(0).optString("currency");
        String symbol = AppUtils.getCurrencySymbol(currency);
        List<String> rows = new ArrayList<>();
        for (JSONObject item : items) {
            rows.add(item.optString("title") + "  " + symbol + item.optString("price"));
        }
        ServerTask.showRows(this, rows);
        ((TextView) findViewById(R.id.billing_total)).setText(
                appLevel.getFormattedLabel(R.string.billing_total, "billing_total", symbol + cart.getTotal()));

        AppPreferences session = AppPreferences.getInstance(this);
        nameEdit = findViewById(R.id.billing_name);
        emailEdit = findViewById(R.id.billing_email);
        phoneEdit = findViewById(R.id.billing_phone);
        nameEdit.setText(session.getString("fname"));
        // The email is prefilled through getEmailWithoutPrefix rather than a raw session key.
        emailEdit.setText(session.getEmailWithoutPrefix());
        phoneEdit.setText(session.getString("phone"));
        findViewById(R.id.billing_pay).setEnabled(!items.isEmpty());
        findViewById(R.id.billing_pay).setOnClickListener(view ->
                PaymentGateway.pay(cart.getTotal(), currency, emailEdit.getText().toString(), this::onPaymentResult));
    }

    private void onPaymentResult(boolean paid, String paymentId) {
        if (!paid) {
            // An unfinished payment leaves the cart and the fields as they are, so the user can
            // pay again.
            ServerTask.showMessage(this, appLevel.getLabel(R.string.payment_not_completed, "payment_not_completed"));
            return;
        }
        JSONArray courseIds = new JSONArray();
        // Course ids are read from the cart at result time, not when pay was pressed.
        for (JSONObject item : cart.getItems()) {
            courseIds.put(item.optString("_id"));
        }
        Map<String, String> params = new HashMap<>();
        // Sent as JSON array text, for example ["c1","c2"].
        params.put("courseIds", courseIds.toString());
        params.put("paymentId", paymentId);
        params.put("amount", String.valueOf(cart.getTotal()));
        params.put("currency", currency);
        // Name, email and phone are read from the fields now; the email given to the payment
        // service was read when pay was pressed.
        params.put("name", nameEdit.getText().toString());
        params.put("email", emailEdit.getText().toString());
        params.put("phone", phoneEdit.getText().toString());
        ServerTask.run(this, () -> ApiClient.post("orders", params), json -> {
            // Runs only when the order request succeeds, so a failed order keeps the cart intact.
            cart.clearCart();
            Toast.makeText(this, appLevel.getLabel(R.string.payment_success, "payment_success"), Toast.LENGTH_LONG).show();
            finish();
        });
    }
}
