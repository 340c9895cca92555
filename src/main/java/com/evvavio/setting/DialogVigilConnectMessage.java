/*
 * Shows a message dialog with one OK button that runs the caller's callback and then closes. It
 * uses the same layout as DialogImportMessage but adds no back-key handling or title text.
 */
package com.evvavio.setting;

import android.content.Context;
import android.view.View;

import com.evvavio.library.common.DialogView;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.vigilclientview2.R;

public class DialogVigilConnectMessage extends DialogView implements View.OnClickListener {
    private final OnCallBackListener _onCallBackListener;

    public interface OnCallBackListener {
        void onCallBack();
    }

    public DialogVigilConnectMessage(LibraryApp libraryApp, Context context, OnCallBackListener onCallBackListener) {
        super(context, R.layout.view_vigil_connect_message);
        _onCallBackListener = onCallBackListener;
    }

    @Override
    public void showDialog() {
        super.showBegin(false);

        dialog.findViewById(R.id.btn_ok).setOnClickListener(this);

        super.showEnd();

    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.btn_ok) {
            // The callback runs before the dialog closes, so the listener must be non-null or OK
            // throws.
            _onCallBackListener.onCallBack();
            closeDialog(false);
        }
    }
}
