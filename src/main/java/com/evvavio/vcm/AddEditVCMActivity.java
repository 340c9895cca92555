/*
 * Collects a VCM's connection entries, checks them and proves them by a login before touching
 * stored data. Save runs readInput, closes at once on an unchanged edit, keeps the typed VCMGroup
 * in _group, shows a cancelable wait and starts a VCMSocket login whose reply comes back through a
 * MyHandler with id 0. On success an add records each returned DVR in CommonDatabase under the
 * last VCM index. An edit rewrites the vcmInfo row, swaps the Settings entry and passes the new
 * DVR list to the refresh server, which replies through a MyHandler with id 1. On failure a
 * per-name SPUtils flag decides whether a retry without encryption is offered.
 */
package com.evvavio.vcm;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.common.DialogConfirm;
import com.evvavio.common.DialogVcmEncryption;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adds a VCM, or edits the one at the "position" extra. Either the VCM user logs in (the VCM then
 * hands out the DVR account) or a DVR account logs in to one DVR group. The VCM is stored only
 * after a successful login: VCMSocket adds a new one with its DVRs to Settings; an edit replaces
 * the stored one and merges its new DVR list. A failed login may be retried without encryption.
 */
public class AddEditVCMActivity extends LibraryStopAppActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private VigilClientApp _app;
	private ProgressDialog _progressDialog = null;
	private boolean _isEdit;
	/**
	 * Only meaningful when _isEdit is true; it is the index of the edited VCM in Settings' VCM
	 * list and defaults to 0.
	 */
	private int _position;
	private EditText _etName, _etIp, _etPort, _etGroup, _etUserName, _etPassword;
	private Switch _cbVCMLogin;
	/** The VCM as typed, while it logs in. */
	private VCMGroup _group;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_vcm);
		_app = (VigilClientApp) getApplicationContext();

		_etName = findViewById(R.id.et_name);
		_etIp = findViewById(R.id.et_host);
		_etPort = findViewById(R.id.et_port);
		_etGroup = findViewById(R.id.et_group);
		_etUserName = findViewById(R.id.et_userName);
		_etPassword = findViewById(R.id.et_password);
		_cbVCMLogin = findViewById(R.id.cb_vcmLogin);
		// The listener is attached before the edit fields are loaded, so loading the UseVCMLogin
		// flag also shows or hides the group field.
		_cbVCMLogin.setOnCheckedChangeListener(this);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);

		_isEdit = getIntent().getBooleanExtra("isEdit", false);
		_position = getIntent().getIntExtra("position", 0);
		TextView title = findViewById(R.id.tv_title);
		if (_isEdit) {
			title.setText(getIntent().getStringExtra("VCMName"));
			_etName.setText(getIntent().getStringExtra("VCMName"));
			_etIp.setText(getIntent().getStringExtra("VCMIp"));
			_etPort.setText(getIntent().getStringExtra("VCMPort"));
			_etUserName.setText(getIntent().getStringExtra("VCMUsername"));
			_etPassword.setText(getIntent().getStringExtra("VCMPassword"));
			_etGroup.setText(getIntent().getStringExtra("VCMGroup"));
			// A missing extra counts as a VCM user login.
			_cbVCMLogin.setChecked(getIntent().getBooleanExtra("UseVCMLogin", true));
		} else {
			title.setText(R.string.vcm_add_title);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The group field is hidden while VCM login is on, because readInput then uses an empty
		// group.
		_etGroup.setVisibility(isChecked ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_save:
			VCMGroup group = readInput();
			if (group == null) {
				return;
			}
			// An edit whose entries all match the stored VCM closes without a login; isUnchanged
			// leaves out the DVR account, since that comes from the VCM.
			if (_isEdit && isUnchanged(group, Settings.getInstance().getVCMGroup().get(_position))) {
				finish();
				return;
			}
			// Kept in a field because the login call, the retry dialog and the result handlers all
			// read it later.
			_group = group;
			showProgress();
			login();
			break;
		}
	}

	/** The typed VCM, or null (with a message) when an entry is missing or the name is taken. */
	private VCMGroup readInput() {
		String name = _etName.getText().toString().trim();
		String ip = _etIp.getText().toString().trim().replace(" ", "");
		String port = _etPort.getText().toString().trim();
		String group = _cbVCMLogin.isChecked() ? "" : _etGroup.getText().toString().trim();
		if (name.isEmpty()) {
			_app.getLibraryApp().ToastMessage(R.string.vcm_must_input_name);
			return null;
		}
		if (ip.isEmpty()) {
			_app.getLibraryApp().ToastMessage(R.string.messageMustInputDvrIp);
			return null;
		}
		if (port.isEmpty()) {
			_app.getLibraryApp().ToastMessage(R.string.messageMustInputDvrPort);
			return null;
		}
		int portNumber;
		try {
			// A port that is not a number becomes 0, so it fails the range check below with the
			// same message as, for example, 70000.
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			portNumber = 0;
		}
		if (portNumber <= 0 || portNumber > 65535) {
			_app.getLibraryApp().ToastMessage(R.string.messageMustInputDvrPort2);
			return null;
		}
		if (!_cbVCMLogin.isChecked() && group.isEmpty()) {
			_app.getLibraryApp().ToastMessage(R.string.vcm_must_input_group);
			return null;
		}
		if (_etUserName.getText().toString().trim().isEmpty()) {
			_app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.library_messageMustInputUserName);
			return null;
		}
		// The password is not trimmed, unlike the user name, so leading or trailing spaces stay
		// part of it.
		if (_etPassword.getText().toString().isEmpty()) {
			_app.getLibraryApp().ToastMessage(R.string.messageMustInputPassword);
			return null;
		}
		// The name keys the VCM's encryption preference, so it must be unique.
		List<VCMGroup> groups = Settings.getInstance().getVCMGroup();
		for (int i = 0; i < groups.size(); i++) {
			// When editing, the VCM's own slot is skipped, so keeping its current name passes.
			if ((!_isEdit || i != _position) && name.equals(groups.get(i).getName())) {
				new DialogConfirm(this, DialogConfirm.TASK_ADD_SAME_VCM, new DialogConfirm.OnCallbackListener() {
					@Override
					public void onCallBack() {
						_etName.requestFocus();
						_etName.selectAll();
					}
				}, R.string.vcm_name_exists, name).showDialog();
				// Returns while the dialog is still showing; the dialog's callback puts the cursor
				// back on the name to change it.
				return null;
			}
		}

		VCMGroup vcm = new VCMGroup();
		vcm.setName(name);
		vcm.setIP(ip);
		vcm.setPort(portNumber);
		vcm.setUserName(_etUserName.getText().toString().trim());
		vcm.setPassword(_etPassword.getText().toString());
		vcm.setVcmGroup(group);
		return vcm;
	}

	private static boolean isUnchanged(VCMGroup typed, VCMGroup stored) {
		// A stored group of null counts as "", the value readInput gives when VCM login is on.
		return typed.getName().equals(stored.getName()) && typed.getIP().equals(stored.getIP())
				&& typed.getPort() == stored.getPort() && typed.getUserName().equals(stored.getUserName())
				&& typed.getPassword().equals(stored.getPassword())
				&& typed.getVcmGroup().equals(stored.getVcmGroup() == null ? "" : stored.getVcmGroup());
	}

	private void showProgress() {
		// Cancelling only drops the reference and does not stop the login; showLoginResult then
		// takes the null dialog to mean the user stopped waiting for a failure.
		_progressDialog = ProgressDialog.show(this, "", getString(R.string.library_waitForLoginDvr), true);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(true);
		_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_progressDialog = null;
			}
		});
	}

	private void login() {
		// Id 0 sends the reply to showLoginResult.
		MyHandler handler = new MyHandler(this, 0);
		if (_isEdit) {
			// the refresh form: it fills _group with the DVR account and balance servers the VCM
			// gives and returns the DVRs with the index of the edited VCM
			new VCMSocket(_app, handler, _group, _position).loginVCM();
		} else {
			new VCMSocket(_app, handler, _group.getName(), _group.getIP(), _group.getPort(), _group.getUserName(),
					_group.getPassword(), _group.getVcmGroup()).loginVCM();
		}
	}

	private void showLoginResult(Message msg) {
		// what 0 means success, and obj then carries the DVR list the VCM gave.
		if (msg.what == 0) {
			// the wait may have been cancelled meanwhile
			if (_progressDialog != null) {
				_progressDialog.dismiss();
				_progressDialog = null;
			}
			@SuppressWarnings("unchecked")
			List<VigilDvr> dvrs = (List<VigilDvr>) msg.obj;
			if (_isEdit) {
				saveEdit(dvrs);
			} else {
				// The new VCM is taken to be the last entry of Settings' list; for example, after
				// adding a third VCM the index is 2, and each of its DVRs is recorded by its
				// position in the returned list.
				int vcmIndex = Settings.getInstance().getVCMGroup().size() - 1;
				CommonDatabase db = new CommonDatabase(this);
				for (int i = 0; i < dvrs.size(); i++) {
					db.addDvr(true, vcmIndex, i);
				}
				_app.getLibraryApp().ToastMessage(R.string.vcm_added);
				finish();
			}
			return;
		}

		// A failure that arrives after the wait was cancelled is dropped without a message.
		if (_progressDialog == null) {
			return;
		}
		_progressDialog.dismiss();
		_progressDialog = null;

		// Built before the branches so the retry dialog's decline path can show the same text.
		final String failed = getString(R.string.vcm_login_failed_code, msg.what);
		// Code -100 is shown as a user name error and offers no unencrypted retry.
		if (msg.what == -100) {
			_app.getLibraryApp().ToastMessage(com.evvavio.library.R.string.library_messageUserNameError);
		} else if (SPUtils.getInstance().getBoolean(_group.getName(), true)) {
			new DialogVcmEncryption(this, new DialogVcmEncryption.OnCallbackListener() {
				@Override
				public void onOkCallBack() {
					SPUtils.getInstance().put(_group.getName(), false);
					showProgress();
					login();
				}

				@Override
				public void onNoCallBack() {
					_app.getLibraryApp().ToastMessage(failed);
				}
			}, R.string.vcm_retry_unencrypted).showDialog();
		} else {
			// the next try starts encrypted again
			SPUtils.getInstance().remove(_group.getName());
			_app.getLibraryApp().ToastMessage(failed);
		}
	}

	/** Stores the edited VCM in place of the old one and merges the DVR list it gave. */
	private void saveEdit(List<VigilDvr> dvrs) {
		VCMGroup old = Settings.getInstance().getVCMGroup().get(_position);
		// The finally block closes the database even when the update throws.
		SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("vcmName", _group.getName());
			values.put("ip", _group.getIP());
			values.put("port", _group.getPort());
			values.put("userName", Encryption.Encrypt(_group.getUserName()));
			values.put("password", Encryption.Encrypt(_group.getPassword()));
			values.put("dvrUserName", Encryption.Encrypt(_group.getDvrUserName()));
			values.put("dvrPassword", Encryption.Encrypt(_group.getDvrPassword()));
			values.put("VCMGroup", _group.getVcmGroup());
			// The row is found by the old values, with the credentials run through Encryption the
			// same way, so the match holds only if Encrypt gives the stored text for the same
			// input.
			db.update("vcmInfo", values, "vcmName = ? AND ip = ? AND port = ? AND userName = ? AND password = ?",
					new String[] {old.getName(), old.getIP(), "" + old.getPort(), Encryption.Encrypt(old.getUserName()),
							Encryption.Encrypt(old.getPassword())});
		} finally {
			db.close();
		}
		// On a rename, the old name's encryption flag is removed, and the new name starts from the
		// default.
		if (!old.getName().equals(_group.getName())) {
			SPUtils.getInstance().remove(old.getName());
		}
		Settings.getInstance().getVCMGroup().set(_position, _group);

		// Passes the stored DVR list of this index together with the list the VCM returned; the
		// refresh server's reply goes to a MyHandler with id 1, which calls showEditResult.
		_app.getRefreshServer(this).refreshDvrList(Settings.getInstance().getDvrList(_position, true), dvrs,
				new MyHandler(this, 1));
	}

	private void showEditResult() {
		// the tree of this VCM is built anew
		if (_app.getVcmIndex() == _position) {
			_app.setVCMTreeList(null);
		}
		_app.getLibraryApp().ToastMessage(R.string.vcm_saved);
		finish();
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference, so pending messages do not keep a finished activity; handleMessage
		 * drops a message once the activity is gone.
		 */
		private final WeakReference<AddEditVCMActivity> _outer;
		/**
		 * Chooses which callback a reply reaches, since both the login and the edit merge use this
		 * class.
		 */
		private final int _id;

		MyHandler(AddEditVCMActivity activity, int id) {
			_outer = new WeakReference<>(activity);
			_id = id;
		}

		@Override
		public void handleMessage(Message msg) {
			AddEditVCMActivity outer = _outer.get();
			if (outer == null) {
				return;
			}
			// 0: the VCM login; 1: the merged DVR list of an edit is stored
			if (_id == 0) {
				outer.showLoginResult(msg);
			} else {
				outer.showEditResult();
			}
		}
	}
}
