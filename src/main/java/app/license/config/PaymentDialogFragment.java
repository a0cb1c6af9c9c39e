/*
 * Shows an untitled, non-cancelable payment dialog with two image buttons, one for activation and
 * one for purchase. a inflates the layout and gives each button a fixed id and the shared
 * PaymentButtonClickListener, which maps that id to onActivate or onPurchase on
 * buttonClickCallback. The host sets buttonClickCallback to receive the choice.
 */
package app.license.config;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.unicef.cboardSER.R;

/**
 * Payment dialog
 *
 */

public class PaymentDialogFragment extends b.b.e.a.e_2 {

    // View ids that tell the two payment buttons apart
    static final int ID_PURCHASE = 1000;
    static final int ID_ACTIVATE = 1001;

    public View.OnClickListener buttonClickListener = new PaymentButtonClickListener(this);
    public OnButtonClick buttonClickCallback;

    // Layout elements
    public ImageView alfanumButton;
    public ImageView googleStoreButton;


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_dialog, container);
        alfanumButton = (ImageView) view.findViewById(R.id.imgAlfanum);
        // The listener's switch matches on ID_ACTIVATE, and after this the button can no longer be
        // found under R.id.imgAlfanum.
        alfanumButton.setId(ID_ACTIVATE);
        alfanumButton.setOnClickListener(buttonClickListener);

        googleStoreButton = (ImageView) view.findViewById(R.id.imgGoogleStore);
        googleStoreButton.setId(ID_PURCHASE);
        googleStoreButton.setOnClickListener(buttonClickListener);


        return view;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        Bundle bundle = this.i_2;
    }

    @Override
    public Dialog h(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(e(), Z);
        if (null != dialog.getWindow()) {
            // Window features have to be requested before any content is set, which is why this is
            // done while the dialog is still being built.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
        // With this set, the back key does not close the dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Purchase callback
     */
    public interface OnButtonClick {
        void onActivate();

        void onPurchase();
    }
}
