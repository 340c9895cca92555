/*
 * Adds every cloud of one account. The save button checks the input and starts LoginCloudThread,
 * and the result comes back through EventBus to onEventMainThread. The progress dialog links the
 * two: it is set only while a login started here is waiting, and the result handler acts only
 * then. Each returned cloud is added to Settings' cloud list and DVR groups and written to both
 * databases, with its DVRs numbered in order.
 */
package com.evvavio.cloud;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.common.LoginCloudThread;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VigilCloud;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Vector;

/**
 * Adds a cloud account: logs in with its e-mail address and password and stores every cloud of the
 * account, with its DVRs, after the local servers and the clouds already there.
 */
public class AddCloudWithAccountActivity extends LibraryStopAppActivity implements View.OnClickListener {

	private VigilClientApp _app;
	private EditText _etEmail;
	private EditText _etPassword;
	/**
	 * Set while a login started here is pending; cancelling it, or handling a result, sets it back
	 * to null.
	 */
	private ProgressDialog _progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_cloud);
		_app = (VigilClientApp) getApplicationContext();

		((TextView) findViewById(R.id.tv_title)).setText(R.string.cloud_add_title);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		_etEmail = findViewById(R.id.et_email);
		_etPassword = findViewById(R.id.et_password);

		// Lets the login result posted by LoginCloudThread reach onEventMainThread; onDestroy
		// unregisters, so the bus stops delivering to this screen.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_save:
			// The e-mail is trimmed and compared without regard to case below; the password is
			// taken as typed, spaces included.
			String email = _etEmail.getText().toString().trim();
			String password = _etPassword.getText().toString();
			if (email.isEmpty()) {
				_app.getLibraryApp().ToastMessage(R.string.cloud_must_input_email);
				return;
			}
			if (password.isEmpty()) {
				_app.getLibraryApp().ToastMessage(R.string.messageMustInputPassword);
				return;
			}
			// An e-mail already stored, even in other letter case, is refused before any network
			// call.
			for (VigilCloud cloud : Settings.getInstance().getVigilCloud()) {
				if (email.equalsIgnoreCase(cloud.getEmail())) {
					_app.getLibraryApp().ToastMessage(R.string.cloud_exists);
					return;
				}
			}
			_progressDialog = ProgressDialog.show(this, "", getString(R.string.library_waitForLoginDvr), true);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setCancelable(true);
			// Back cancels the wait; with the field null, the later result is dropped by
			// onEventMainThread.
			_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					_progressDialog = null;
				}
			});
			new LoginCloudThread(email, password).start();
			break;
		}
	}

	/** The login result: per cloud, [0] its name and [1] its DVRs; empty when the login failed. */
	public void onEventMainThread(List<Vector<Object>> clouds) {
		// a cancelled login, or a refresh of another screen, is not ours
		if (_progressDialog == null) {
			return;
		}
		_progressDialog.dismiss();
		_progressDialog = null;

		// A failed login arrives as a null or empty list; nothing is stored then.
		if (clouds == null || clouds.isEmpty()) {
			_app.getLibraryApp().ToastMessage(R.string.messageLoginCloudFailed);
			return;
		}

		DatabaseHelper db = new DatabaseHelper(_app);
		CommonDatabase commonDb = new CommonDatabase(this);
		for (Vector<Object> item : clouds) {
			VigilCloud cloud = new VigilCloud();
			// The e-mail and password are read from the fields again, and every cloud of the
			// account gets the same pair.
			cloud.setEmail(_etEmail.getText().toString().trim());
			cloud.setCloudName((String) item.get(0));
			cloud.setPassword(_etPassword.getText().toString());
			Settings.getInstance().getVigilCloud().add(cloud);

			// cloud n is group n; group 0 holds the local servers
			int cloudIndex = Settings.getInstance().getVigilCloud().size();
			// cloudIndex is the list size after the add, so numbering starts at 1: with two clouds
			// already stored, the new one gets 3.
			@SuppressWarnings("unchecked")
			List<VigilDvr> dvrs = (List<VigilDvr>) item.get(1);
			Settings.getInstance().getDvrGroup(false).add(dvrs);
			db.addNewCloud();
			// Each DVR gets this cloud's index and its position in the returned list, counting
			// from 0, as dvrIndex; addDvr gets the same pair.
			for (int i = 0; i < dvrs.size(); i++) {
				dvrs.get(i).setCloudIndex(cloudIndex);
				dvrs.get(i).setDvrIndex(i);
				commonDb.addDvr(false, cloudIndex, i);
			}
		}
		// Shown once after all clouds are stored, then the screen closes.
		_app.getLibraryApp().ToastMessage(R.string.cloud_added);
		finish();
	}
}
