// Stand-in for the ZXing scanner app's CaptureActivity (only zxing's core library is served). It
// is started for a QR code with the extra "isQRCode" and returns the scanned text as
// "SCAN_RESULT". A camera can't be had here: one text field stands for what the camera reads, OK
// returns it (RESULT_OK), Back cancels.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText read = new EditText(this);
		read.setHint("QR code text");
		layout.addView(read);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", read.getText().toString()));
			finish();
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
