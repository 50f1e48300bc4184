/*
 * Notice dialog that the user cannot cancel or close with back.
 */
package nu.talnoria.filter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

class SuccessDialog extends Dialog {

    public SuccessDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_success);
        setCancelable(false);
    }

    /**
     * Left empty so back does nothing; MainActivity dismisses it in onStop.
     */
    @Override
    public void onBackPressed() {

    }

}
