package misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import gr.iqs.iqtaxicyprus.R;
import payment.PaymentService;

/**
 * Payment of a call through the payment service (payment.PaymentService).
 */
public class PaypalNew {

    public static void StartPaypalService (Activity activity, String app_name, String client_id_sandbox, String client_id_live, boolean live) {
        PaymentService.start(app_name, live ? client_id_live : client_id_sandbox, live);
    }

    /** Pays cost plus a tip of cost * tip_fraction for the call; an unpaid answer is told to the user. */
    public static void payForCall (Activity activity, String app_name, float cost, float tip_fraction, String call_id) {

        boolean paid = PaymentService.pay(app_name, cost + cost * tip_fraction, "Call_" + call_id);

        if (!paid) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.payment))
                    .setMessage(activity.getString(R.string.payment_not_completed))
                    .setNegativeButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
    }
}
