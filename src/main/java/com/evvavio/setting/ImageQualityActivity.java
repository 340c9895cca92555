/*
 * Offers three image-quality levels (70, 45 and 20) as rows with a check mark. Each tap updates
 * the mark and writes the value into the Settings singleton at once. Going back then persists it
 * through CommonDatabase.
 */
package com.evvavio.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.CommonDatabase;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;

public class ImageQualityActivity extends LibraryStopAppActivity implements View.OnClickListener {
	/**
	 * Only these three values mark a row; any other value read from Settings leaves all three rows
	 * unmarked.
	 */
	private final static int QUALITY_H = 70;
	private final static int QUALITY_M = 45;
	private final static int QUALITY_L = 20;
	/**
	 * Read once when the class loads; initView reloads it from Settings each time the screen is
	 * created.
	 */
	private static int _qualitySelectValue = Settings.getInstance().getImageQuality();
	private ImageView _imgQualityH = null;
	private ImageView _imgQualityM = null;
	private ImageView _imgQualityL = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_quality);
		initTopBar();
		initView();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// saveImageQuality takes no argument, so the choice reaches it only through Settings,
		// which setSelectView updates on every tap; btn_left comes through here as well.
		CommonDatabase _db = new CommonDatabase(this);
		_db.saveImageQuality();
	}

	private void initTopBar(){
		((TextView) findViewById(R.id.tv_title)).setText(R.string.image_quality);
		findViewById(R.id.btn_left).setOnClickListener(this);
	}

	private void initView() {
		RelativeLayout rl_h = findViewById(R.id.rl_imageQualityH);
		RelativeLayout rl_m = findViewById(R.id.rl_imageQualityM);
		RelativeLayout rl_l = findViewById(R.id.rl_imageQualityL);
		_imgQualityH = findViewById(R.id.btn_imageQualityH);
		_imgQualityM = findViewById(R.id.btn_imageQualityM);
		_imgQualityL = findViewById(R.id.btn_imageQualityL);
		rl_h.setOnClickListener(this);
		rl_m.setOnClickListener(this);
		rl_l.setOnClickListener(this);
		_qualitySelectValue = Settings.getInstance().getImageQuality();
		setSelectView(_qualitySelectValue);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.btn_left:
				onBackPressed();
				break;
			case R.id.rl_imageQualityH:
				setSelectView(QUALITY_H);
				break;
			case R.id.rl_imageQualityM:
				setSelectView(QUALITY_M);
				break;
			case R.id.rl_imageQualityL:
				setSelectView(QUALITY_L);
				break;
		}
	}

	/**
	 * Clears all three marks before setting one, so at most one row ever shows as selected; it
	 * also stores the value even when it is called from initView with the current setting.
	 */
	private void setSelectView(int value) {
		_imgQualityH.setImageResource(R.drawable.no_select);
		_imgQualityM.setImageResource(R.drawable.no_select);
		_imgQualityL.setImageResource(R.drawable.no_select);
		_qualitySelectValue = value;
		switch (value) {
			case QUALITY_L:
				_imgQualityL.setImageResource(R.drawable.selected);
				break;
			case QUALITY_M:
				_imgQualityM.setImageResource(R.drawable.selected);
				break;
			case QUALITY_H:
				_imgQualityH.setImageResource(R.drawable.selected);
				break;
		}
		Settings.getInstance().setImageQuality(value);
	}
	
}
