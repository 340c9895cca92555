/*
 * Modal message dialog with a single OK button. OK runs the caller's callback and then closes the
 * dialog. The back key instead exits the app through the LibraryApp that Settings returns for the
 * hosting Activity, then closes the dialog.
 */
package com.evvavio.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evvavio.library.common.DialogView;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;

public class DialogImportMessage extends DialogView implements View.OnClickListener {
    private final OnCallBackListener _onCallBackListener;
    /**
     * Must be an Activity, because the back-key handler casts it to one.
     */
    private Context _context = null;

    public interface OnCallBackListener {
        void onCallBack();
    }

    public DialogImportMessage(Context context, OnCallBackListener onCallBackListener) {
        super(context, R.layout.view_vigil_connect_message);
        _context = context;
        _onCallBackListener = onCallBackListener;
    }

    @Override
    public void showDialog() {
        super.showBegin(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Reacts once per press: only on the release of a non-repeated back key. Returning
                // false still lets the dialog run its own key handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP) {
                    // 按返回键触发的方法
                    Settings.getInstance().getLibApp((Activity) _context).exit();
                    closeDialog(false);
                }
                return false;
            }
        });

        // The title view is looked up by an id from the androidx.media R class, so the layout must
        // contain a view with that id.
        TextView title = dialog.findViewById(androidx.media.R.id.title);
        title.setTextSize(15);
        title.setText(R.string.restart);

        dialog.findViewById(R.id.btn_ok).setOnClickListener(this);

        super.showEnd();
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.btn_ok) {
            // The callback runs before the dialog closes; a null listener would throw here.
            _onCallBackListener.onCallBack();
            closeDialog(false);
        }
    }
}
