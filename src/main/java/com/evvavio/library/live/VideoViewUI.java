package com.evvavio.library.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavio.library.R;

/**
 * The face of a live-view cell, inflated from the layout it is given (view_liveview): the
 * camera's picture, the placeholder shown until the first picture, a spinner, a note in place of
 * the video, the camera name and the server's state flag. VideoView adds the camera and its
 * stream.
 */
public abstract class VideoViewUI extends FrameLayout {
	private final RelativeLayout _layout;
	private final ImageView _image;
	private final ImageView _noImage;
	private final ProgressBar _progressBar;
	private final TextView _note;
	private final TextView _cameraName;
	private final ImageView _flag;
	private Bitmap _currentImage;

	VideoViewUI(Context context, int layoutRes) {
		super(context);
		LayoutInflater.from(context).inflate(layoutRes, this, true);
		_layout = findViewById(R.id.rl_videoView);
		_image = findViewById(R.id.img_liveview);
		_noImage = findViewById(R.id.img_noImage);
		_progressBar = findViewById(R.id.pb_liveview);
		_note = findViewById(R.id.tv_note);
		_cameraName = findViewById(R.id.tv_cameraName);
		_flag = findViewById(R.id.img_flag);
	}

	/** Shows a still picture; null leaves the cell black. */
	public void setImageBitmap(Bitmap bitmap) {
		_currentImage = bitmap;
		_image.setImageBitmap(bitmap);
	}

	public Bitmap getCurrentImage() {
		return _currentImage;
	}

	/** The colour behind the picture; 0 lets the cell's own background show through. */
	public void setLayoutBackground(int color) {
		_layout.setBackgroundColor(color);
	}

	/** Shows a note in place of the video, e.g. a missing permission. */
	public void showSmallText(int strRes) {
		showProgressBar(false);
		_note.setText(strRes);
		_note.setVisibility(View.VISIBLE);
	}

	void hideSmallText() {
		_note.setVisibility(View.GONE);
	}

	/** Shows or hides the placeholder that stands for a picture not there yet. */
	public void setShowImage(boolean isShow) {
		_noImage.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	void showProgressBar(boolean isShow) {
		_progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	void setCameraNameText(String name) {
		_cameraName.setText(name);
	}

	/** 0 hides the flag. */
	void setFlag(int drawableRes) {
		if (drawableRes == 0) {
			_flag.setVisibility(View.GONE);
		} else {
			_flag.setImageResource(drawableRes);
			_flag.setVisibility(View.VISIBLE);
		}
	}
}
