/*
 * Edits the point-of-sale display settings: four numeric fields, a font colour, a column-header
 * switch and ten column checkboxes, all loaded from the shared Settings singleton when the screen
 * opens. The colour, the header switch and the restore menu write to Settings at once. The numbers
 * and the column flags are written only when the user leaves through onBackPressed. Leaving checks
 * each number in turn, builds a ten-token flag string from the checkboxes, saves through
 * CommonDatabase and then closes the screen. Any invalid number keeps the user here with a toast.
 */
package com.evvavio.setting;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.PopItem;
import com.evvavio.library.view.ColorPickerDialog;
import com.evvavio.library.view.PopMenu;
import com.evvavio.vigilclientview2.R;

import java.util.ArrayList;
import java.util.List;

public class PosSettingActivity extends LibraryStopAppActivity implements View.OnClickListener,
                                                                                          CompoundButton.OnCheckedChangeListener {
    /**
     * Application object taken from Settings, used for toasts and for screen sizes when the pop
     * menu is built.
     */
    private LibraryApp _app;
    /**
     * Numeric inputs whose text is parsed and range-checked only in onBackPressed.
     */
    private EditText   _etDwellTime, _etNumberLines, _etRefreshTimes, _etFontSize;
    private TextView   _tvFontColor;
    /**
     * Column visibility checkboxes, in the same order as the tokens of the flag string written in
     * onBackPressed and read in setColumnSelected.
     */
    private CheckBox   _cbQty, _cbItem, _cbAmount, _cbCode, _cbReg, _cbCashier,
                                       _cbReceipt, _cbTimestamp, _cbIdx, _cbTerm;
    private PopMenu    _popMenu;
    /**
     * Stays null until the more button is first tapped, so it marks whether the pop menu has been
     * built yet.
     */
    private List<PopItem>          _popItemList;
    private int                    _popMenuWidth;
    private Switch                 _btnShowHeader;
    /**
     * Dimming overlay shown while the pop menu is open and hidden again by the menu's dismiss
     * listener.
     */
    private View					_gray_foreground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_settings);

        // Fetched before initView, because later handlers show toasts and read screen sizes
        // through it.
        _app = Settings.getInstance().getLibApp(this);

        initTopBar();
        initView();
    }

    private void initTopBar() {
    	((TextView) findViewById(R.id.tv_title)).setText(com.evvavio.library.R.string.library_titlePosSettings);
    	findViewById(R.id.btn_left).setOnClickListener(this);
		FrameLayout btnRight2 = findViewById(R.id.btn_right2);
		btnRight2.setVisibility(View.VISIBLE);
		btnRight2.setOnClickListener(this);
		((ImageButton) findViewById(R.id.img_right2)).setImageResource(com.evvavio.library.R.drawable.btn_more_bg);
    }
    private void initView() {
        RelativeLayout rl_reg = findViewById(R.id.rl_reg);
        RelativeLayout rl_code = findViewById(R.id.rl_code);
        RelativeLayout rl_amount = findViewById(R.id.rl_amount);
        RelativeLayout rl_item = findViewById(R.id.rl_item);
        RelativeLayout rl_qty = findViewById(R.id.rl_qty);
        RelativeLayout rl_receipt = findViewById(R.id.rl_receipt);
        RelativeLayout rl_term = findViewById(R.id.rl_term);
        RelativeLayout rlcashier = findViewById(R.id.rl_cashier);
        RelativeLayout rl_timestamp = findViewById(R.id.rl_timestamp);
        RelativeLayout rl_idx = findViewById(R.id.rl_idx);


        // Each row forwards its tap to its own checkbox in onClick, so the whole row toggles the
        // column.
        rl_term.setOnClickListener(this);
        rl_idx.setOnClickListener(this);
        rl_timestamp.setOnClickListener(this);
        rl_receipt.setOnClickListener(this);
        rlcashier.setOnClickListener(this);
        rl_reg.setOnClickListener(this);
        rl_code.setOnClickListener(this);
        rl_amount.setOnClickListener(this);
        rl_item.setOnClickListener(this);
        rl_qty.setOnClickListener(this);
        _cbQty = findViewById(R.id.cb_qty);
        _cbItem = findViewById(R.id.cb_item);
        _cbAmount = findViewById(R.id.cb_amount);
        _cbCode = findViewById(R.id.cb_code);
        _cbReg = findViewById(R.id.cb_reg);
        _cbCashier = findViewById(R.id.cb_cashier);
        _cbReceipt = findViewById(R.id.cb_receipt);
        _cbTimestamp = findViewById(R.id.cb_timestamp);
        _cbIdx = findViewById(R.id.cb_idx);
        _cbTerm = findViewById(R.id.cb_term);
        _gray_foreground = findViewById(R.id.gray_foreground);


        _tvFontColor = findViewById(R.id.tv_fontColor);
        findViewById(R.id.btn_fontColor).setOnClickListener(this);
        _btnShowHeader = findViewById(R.id.btn_showHeader);
        // The switch is set before its listener is attached, so loading the stored value does not
        // fire onCheckedChanged and write it back.
        _btnShowHeader.setChecked(Settings.getInstance().isShowColumnHeader());
        _btnShowHeader.setOnCheckedChangeListener(this);

        _etDwellTime = findViewById(R.id.et_dwellTime);
        _etNumberLines = findViewById(R.id.et_numberLines);
        _etRefreshTimes = findViewById(R.id.et_refreshTimes);
        _etFontSize = findViewById(R.id.et_fontSize);

        String dt = Settings.getInstance().getDwelltime() + "";
        String nL = Settings.getInstance().getNumberOfLines() + "";
        String rt = Settings.getInstance().getPosRefreshSeconds() + "";
        String fs = Settings.getInstance().getFontSize() + "";
        _etDwellTime.setText(dt);
        _etNumberLines.setText(nL);
        _etRefreshTimes.setText(rt);
        _etFontSize.setText(fs);
        // Length filters cap typed digits, so dwell time and refresh accept at most 9999 and lines
        // and font size at most 99. This keeps Integer.valueOf far from overflow, and the narrower
        // ranges are enforced on exit.
        _etDwellTime.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        _etNumberLines.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        _etRefreshTimes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        _etFontSize.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        // setColumnSelected needs at least ten tokens in the stored flag string.
        setTextFontColor(_tvFontColor, Settings.getInstance().getFontColor());
        setColumnSelected(Settings.getInstance().getPosShowOrHideFlagString());
        // Dwell time gets focus with the caret at its end, so typing appends to the shown value.
        setEditTextFocus(_etDwellTime);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the header switch is registered for this callback, and its value goes straight into
        // Settings without waiting for the back button.
        switch(buttonView.getId()){
            case R.id.btn_showHeader:
                Settings.getInstance().setIsShowColumnHeader(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                onBackPressed();
                break;
            case R.id.btn_right2:
				// The menu, its single restore item and its width are built once and reused on
				// later taps.
				if (_popItemList == null) {
					_popItemList = new ArrayList<>();
					List<PopItem> popItemList = new ArrayList<>();
					PopItem popItem = new PopItem();
					popItem.setTitle(getString(R.string.restore));
					popItemList.add(popItem);
					_popItemList.addAll(popItemList);
					// Menu width is a third of the smaller screen side, e.g. 1080 gives 360.
					_popMenuWidth = (_app.getScreenUtils()
										 .getScreenWidthMin() / 3);
					_popMenu = new PopMenu(this, _popMenuWidth, _popItemList,
										   new PopMenuItemClickListener());
					_popMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							_gray_foreground.setVisibility(View.GONE);
						} });
				}
				// The overlay is shown before each open, and any way of closing the menu hides it
				// through the dismiss listener.
				_gray_foreground.setVisibility(View.VISIBLE);
				// The offset is the screen width minus 3.8 menu widths in integer math, e.g. width
				// 1920 and menu 360 give 1920 - 13680/10 = 552.
				_popMenu.showAsDropDown(v, _popMenuWidth,
										_app.getScreenUtils().getScreenWidth()
										- _popMenuWidth * 38 / 10,
										getResources().getDimensionPixelSize(
												R.dimen.pop_window_offset),
												_popItemList);
                break;
            case R.id.ll_dwellTime:
                setEditTextFocus(_etDwellTime);
                break;
            case R.id.ll_numberLines:
                setEditTextFocus(_etNumberLines);
                break;
            case R.id.ll_refreshTimes:
                setEditTextFocus(_etRefreshTimes);
                break;
            case R.id.ll_fontSize:
                setEditTextFocus(_etFontSize);
                break;
            case R.id.btn_fontColor:
                // The picker opens at the stored colour. Each change is stored in Settings at
                // once, and the label is redrawn from the stored value.
                ColorPickerDialog dialog = new ColorPickerDialog(_app, this, Settings.getInstance().getFontColor(), new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void colorChanged(int color) {
                        Settings.getInstance().setFontColor(color);
                        setTextFontColor(_tvFontColor, Settings.getInstance().getFontColor());
                    }
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // getWindow can return null, so the transparent background is applied only when a
                // window exists.
                if(dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            // performClick toggles the checkbox exactly as a direct tap on it would.
            case R.id.rl_qty:
                _cbQty.performClick();
                break;
            case R.id.rl_item:
                _cbItem.performClick();
                break;
            case R.id.rl_amount:
                _cbAmount.performClick();
                break;
            case R.id.rl_code:
                _cbCode.performClick();
                break;
            case R.id.rl_reg:
                _cbReg.performClick();
                break;
            case R.id.rl_cashier:
                _cbCashier.performClick();
                break;
            case R.id.rl_receipt:
                _cbReceipt.performClick();
                break;
            case R.id.rl_timestamp:
                _cbTimestamp.performClick();
                break;
            case R.id.rl_idx:
                _cbIdx.performClick();
                break;
            case R.id.rl_term:
                _cbTerm.performClick();
                break;
        }
    }

    /**
     * Raw field text, which may be empty or non-numeric; onBackPressed turns either into a
     * validation toast.
     */
    private String getDwellTime() {
        return _etDwellTime.getText().toString();
    }

    private String getNumberOfLines() {
        return _etNumberLines.getText().toString();
    }

    private String getRefreshTimer() {
        return _etRefreshTimes.getText().toString();
    }
    private String getFontSize() {
        return _etFontSize.getText().toString();
    }

    @Override
    public void onBackPressed() {
        // Fields are checked as dwell time, lines, refresh, then font size, and the first failure
        // returns before super.onBackPressed, so the screen stays open. Each valid value is stored
        // in Settings before the next one is checked, so a later failure leaves earlier values in
        // Settings but not saved to the database.
        int dt = 0, nl = 0, rt = 0, fs=0;
        try {
            // Empty or non-digit text makes Integer.valueOf throw NumberFormatException, which the
            // catch turns into the same toast as an out-of-range value. The accepted range is 5 to
            // 1800.
            dt = Integer.valueOf(getDwellTime());
            if (dt < 5) {
                _app.ToastMessage(com.evvavio.library.R.string.library_InvalidDwellTime);
                return;
            } else if (dt > 1800) {
                _app.ToastMessage(com.evvavio.library.R.string.library_InvalidDwellTime);
                return;
            }
            Settings.getInstance().setDwelltime(dt);
        } catch (Exception e) {
            _app.ToastMessage(com.evvavio.library.R.string.library_InvalidDwellTime);
            return;
        }

        try {
            // The accepted range is 1 to 99, e.g. 0 or an empty field shows the lines toast.
            nl = Integer.valueOf(getNumberOfLines());
            if (nl < 1) {
                _app.ToastMessage(com.evvavio.library.R.string.library_InvalidNumberOfLines);
                return;
            }else if (nl > 99) {
                _app.ToastMessage(com.evvavio.library.R.string.library_InvalidNumberOfLines);
                return;
            }
            Settings.getInstance().setNumberOfLines(nl);
        } catch (Exception e) {
            _app.ToastMessage(com.evvavio.library.R.string.library_InvalidNumberOfLines);
            return;
        }

        try {
            // The accepted range is 1 to 1800.
            rt = Integer.valueOf(getRefreshTimer());
            if (rt < 1) {
                _app.ToastMessage(com.evvavio.library.R.string.library_InvalidRefreshTimer);
                return;
            } else if (rt > 1800) {
                _app.ToastMessage(com.evvavio.library.R.string.library_InvalidRefreshTimer);
                return;
            }
            Settings.getInstance().setPosRefreshSeconds(rt);
        } catch (Exception e) {
            _app.ToastMessage(com.evvavio.library.R.string.library_InvalidRefreshTimer);
            return;
        }

        try {
            // The accepted range is 5 to 100.
            fs = Integer.valueOf(getFontSize());
            if (fs < 5) {
                _app.ToastMessage(com.evvavio.library.R.string.library_InvalidFontSize);
                return;
            }else if (fs > 100) {
                _app.ToastMessage(com.evvavio.library.R.string.library_InvalidFontSize);
                return;
            }
            Settings.getInstance().setFontSize(fs);
        } catch (Exception e) {
            _app.ToastMessage(com.evvavio.library.R.string.library_InvalidFontSize);
            return;
        }

		// Builds ten tokens, one per checkbox, each ending in a semicolon, e.g. only quantity and
		// item checked gives "1;1;0;0;0;0;0;0;0;0;". The order must match the indexes used in
		// setColumnSelected.
		StringBuilder strPosShowOrHideFlag = new StringBuilder();
		strPosShowOrHideFlag.setLength(0);
		strPosShowOrHideFlag.append((_cbQty.isChecked() ? "1;" : "0;"))
						  .append((_cbItem.isChecked() ? "1;" : "0;"))
		                    .append((_cbAmount.isChecked() ? "1;" : "0;"))
		                    .append((_cbCode.isChecked() ? "1;" : "0;"))
		                    .append((_cbReg.isChecked() ? "1;" : "0;"))
		                    .append((_cbCashier.isChecked() ? "1;" : "0;"))
		                    .append((_cbReceipt.isChecked() ? "1;" : "0;"))
		                    .append((_cbTimestamp.isChecked() ? "1;" : "0;"))
		                    .append((_cbIdx.isChecked() ? "1;" : "0;"))
				    		.append(_cbTerm.isChecked() ? "1;" : "0;");
        Settings.getInstance().setPosShowOrHideFlag(strPosShowOrHideFlag.toString().trim());
		// Persists the settings only after all four numbers have passed, then closes the screen.
		CommonDatabase dbHelper = new CommonDatabase(this);
		dbHelper.savePosSettingInfo();
        super.onBackPressed();
    }
    /**
     * Restores defaults for the restore menu item. Colour, header switch and column flags go into
     * Settings at once, while the four numbers only fill the fields and are stored when back is
     * pressed and they pass the checks.
     */
    private void setDefaultValue(){
        _etDwellTime.setText("300");
        _etNumberLines.setText("10");
        _etRefreshTimes.setText("2");
        // The default font size is the text size in pixels of a freshly created TextView,
        // truncated to an int.
        String fs = (int) new TextView(this).getTextSize() + "";
        _etFontSize.setText(fs);
        Settings.getInstance().setFontColor(Color.WHITE);
        setTextFontColor(_tvFontColor, Settings.getInstance().getFontColor());
        Settings.getInstance().setIsShowColumnHeader(true);
        _btnShowHeader.setChecked(Settings.getInstance().isShowColumnHeader());
        Settings.getInstance().setPosShowOrHideFlag("1;1;1;1;0;0;0;0;0;0;");
        setColumnSelected(Settings.getInstance().getPosShowOrHideFlagString());
    }
    private void setTextFontColor(TextView textView, int color) {
        // toHexString drops leading zeros. An eight-digit result has its first two digits, the
        // alpha byte, cut off so the label shows RRGGBB, e.g. Color.WHITE gives "ffffffff" and the
        // label "0Xffffff". Shorter results are shown whole, e.g. 0 gives "0X0".
        String fontColor = Integer.toHexString(color).trim();
        if (fontColor.length() == 8) {
            fontColor = "0X" + fontColor.substring(2);
        } else {
            fontColor = "0X" + fontColor;
        }
        textView.setText(fontColor);
        // The label is painted in the chosen colour itself, alpha included.
        textView.setTextColor(color);
    }
    private void setColumnSelected(String str) {
    	if (str == null) {
    		return;
    	}
    	// split drops trailing empty strings, so the final semicolon adds no token, and fewer than
    	// ten tokens would throw ArrayIndexOutOfBoundsException. A token counts as checked when it
    	// contains "1".
    	String[] temp = str.split(";");
    	_cbQty.setChecked(temp[0].contains("1") ? true : false);
    	_cbItem.setChecked(temp[1].contains("1") ? true : false);
    	_cbAmount.setChecked(temp[2].contains("1") ? true : false);
    	_cbCode.setChecked(temp[3].contains("1") ? true : false);
    	_cbReg.setChecked(temp[4].contains("1") ? true : false);
    	_cbCashier.setChecked(temp[5].contains("1") ? true : false);
    	_cbReceipt.setChecked(temp[6].contains("1") ? true : false);
    	_cbTimestamp.setChecked(temp[7].contains("1") ? true : false);
    	_cbIdx.setChecked(temp[8].contains("1") ? true : false);
    	_cbTerm.setChecked(temp[9].contains("1") ? true : false);
    }
    /**
     * Puts the caret after the last character.
     */
    private void setEditTextFocus(EditText editText){
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
    }

	/**
	 * 标签菜单选择事件监听器
	 *
	 */
	private class PopMenuItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// The menu has one item, so any position dismisses the menu, which also hides the
			// overlay, and then restores defaults.
			_popMenu.dismiss();
			setDefaultValue();
		}
	}
}
