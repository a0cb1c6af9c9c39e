/*
 * Dispatches taps from the payment dialog's two image buttons by the view ids
 * PaymentDialogFragment assigns, then calls fragment.c(false) and the matching OnButtonClick
 * method.
 */
package app.license.config;

import android.view.View;

/**
 * Click listener for Payment process
 *
 */
public class PaymentButtonClickListener implements View.OnClickListener {
    public final PaymentDialogFragment fragment;

    public PaymentButtonClickListener(PaymentDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case PaymentDialogFragment.ID_ACTIVATE:
                fragment.c(false);
                // The callback is optional; when it is unset, a tap still runs fragment.c(false)
                // but notifies nobody.
                if (fragment.buttonClickCallback != null)
                    fragment.buttonClickCallback.onActivate();
                break;

            case PaymentDialogFragment.ID_PURCHASE:
                fragment.c(false);
                if (fragment.buttonClickCallback != null)
                    fragment.buttonClickCallback.onPurchase();
                break;

        }
    }

}
