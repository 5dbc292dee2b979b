/*
 * Builds a dialog that cannot be cancelled, whose web view posts a form body, made from four
 * string fields, to a payment confirmation page. onCreateView resolves each required child view in
 * turn and wraps them in a ScreenBinding. It then sets up the dialog, disables the OK button, sets
 * the header and summary text, sends the POST and schedules dismissRunnable five seconds later on
 * the main looper. receiverName, paymentType, sum and label must be assigned before the view is
 * created, because they are read only at that point.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valroza.toyota.R;

import ui.binding.ScreenBinding;

import java.io.UnsupportedEncodingException;

public final class PaymentDialogFragment extends androidx.fragment.app.DialogFragment {
    public static final int INITIAL_STATE = 0;
    public final StringCallback callbacks;
    /**
     * Formatted with %s, so a field left null is sent as the literal text null, for example
     * sum=null.
     */
    public String label;
    public String paymentType;
    public String receiverName;
    public String sum;
    public ScreenBinding binding;
    /**
     * Posted with a 5000 ms delay at the end of onCreateView, and built with this fragment as its
     * target.
     */
    public final WorkerRunnable dismissRunnable = new WorkerRunnable(8, this);
    /**
     * Bound to the main looper, so the delayed dismissRunnable runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PaymentDialogFragment(MainCallbacks mainCallbacks) {
        this.callbacks = mainCallbacks;
    }

    @Override 
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.webview_dialog, null, false);
        // i always holds the ID of the lookup being checked, so if a lookup returns null the
        // thrown message names that view.
        int i = R.id.OKButton;
        Button okButton = (Button) com.google.android.material.timepicker.a_2.a0(view, R.id.OKButton);
        if (okButton != null) {
            i = R.id.divider2;
            View divider = com.google.android.material.timepicker.a_2.a0(view, R.id.divider2);
            if (divider != null) {
                i = R.id.header;
                TextView header = (TextView) com.google.android.material.timepicker.a_2.a0(view, R.id.header);
                if (header != null) {
                    i = R.id.summary;
                    TextView summary = (TextView) com.google.android.material.timepicker.a_2.a0(view, R.id.summary);
                    if (summary != null) {
                        i = R.id.webView;
                        WebView webView = (WebView) com.google.android.material.timepicker.a_2.a0(view, R.id.webView);
                        if (webView != null) {
                            this.binding = new ScreenBinding((ConstraintLayout) view, okButton,
                                    divider, header, summary, webView, 3);
                            Dialog dialog = requireDialog();
                            // Feature 1 is Window.FEATURE_NO_TITLE, so the dialog shows no title
                            // bar.
                            dialog.getWindow().requestFeature(1);
                            // Back presses and outside taps do not close the dialog, and the OK
                            // button below also starts disabled.
                            dialog.setCancelable(false);
                            ((Button) this.binding.c).setEnabled(false);
                            ((TextView) this.binding.e).setText(R.string.account_payment);
                            ((TextView) this.binding.f).setText(R.string.payment_process_summary);
                            // Builds the form body as name=value pairs joined by &, with the four
                            // fields filling the %s slots in order: receiver, paymentType, sum,
                            // label.
                            String paymentData = String.format("receiver=%s&quickpay-form=shop&targets=ELMScan Toyota&paymentType=%s&sum=%s&label=%s", this.receiverName, this.paymentType, this.sum, this.label);
                            if (paymentData == null) {
                                throw new IllegalArgumentException("data may not be null");
                            }
                            byte[] postData;
                            try {
                                postData = paymentData.getBytes("BASE64");
                            } catch (UnsupportedEncodingException e) {
                                // unsupported charset: fall back to the default encoding
                                postData = paymentData.getBytes();
                            }
                            ((WebView) this.binding.g).postUrl("https://yoomoney.ru/quickpay/confirm.xml", postData);
                            ((Button) this.binding.c).setOnClickListener(new ActionClickListener(1, this));
                            // Scheduled only after the POST is issued and the OK listener is set.
                            this.mainHandler.postDelayed(this.dismissRunnable, 5000L);
                            ScreenBinding rootBinding = this.binding;
                            // Both switch branches cast the same object, so the returned root does
                            // not depend on kind.
                            int kind = rootBinding.a;
                            Object root = rootBinding.b;
                            ConstraintLayout layout;
                            switch (kind) {
                                case 2:
                                    layout = (ConstraintLayout) root;
                                    break;
                                default:
                                    layout = (ConstraintLayout) root;
                                    break;
                            }
                            return layout;
                        }
                    }
                }
            }
        }
        // Reached when any lookup returns null; the resource name for i identifies the missing
        // view.
        String resourceName = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
