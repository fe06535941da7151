/*
 * Shows a dialog with a transparent window background whose content is the dialog_progress layout.
 */
package com.daldelor.mjtube.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.daldelor.mjtube.R;

public class MyProgressDialog extends AlertDialog {

    public MyProgressDialog(Context context) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public void show() {
        // The content view is set after super.show() because AlertDialog installs its own layout
        // when it is first shown, which would replace any layout set earlier.
        super.show();
        setContentView(R.layout.dialog_progress);
    }
}
