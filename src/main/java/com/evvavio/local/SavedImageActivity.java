/*
 * Shows one saved image full screen, lets the user drag and pinch-zoom it by editing an image
 * matrix, and can send it through an ACTION_SEND chooser. onCreate reads the file name extra,
 * loads the bitmap through a FileProvider URI, and fits it with getMatrix, which also records the
 * fitted rectangle. In the touch listener, one finger drags the matrix saved at the press. A
 * second finger more than 10 px away switches to zooming about the midpoint. Lifting any finger
 * calls resetLiveViewSize, which either refits the image or pulls its edges back onto the screen.
 * The matrix is applied after every event.
 */
package com.evvavio.local;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.LibraryStopAppActivity;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.io.File;
import java.io.IOException;

public class SavedImageActivity extends LibraryStopAppActivity {
	/**
	 * Gesture modes held in _mode. Moves in _NONE change nothing.
	 */
	private static final int _NONE = 0;
	private static final int _DRAG = 1;
	private static final int _ZOOM = 2;
	private Bitmap _currentImage;
	private ImageView _image;
	private boolean _isFirstTouch = true;
	private final Matrix _matrix = new Matrix();
	private final Matrix _savedMatrix = new Matrix();
	private final Point _centerPoint = new Point();
	private final Point _startPoint = new Point();
	private final PointF _start = new PointF();
	private final PointF _midPoint = new PointF();
	private int _mode = _NONE;
	/**
	 * Bounds of the fitted image on screen, in pixels; getMatrix writes them.
	 */
	private int _fullSizeLeft = 0;
	private int _fullSizeTop = 0;
	private int _fullSizeRight = 0;
	private int _fullSizeBottom = 0;
	protected double _oldDist = 0;
	private LibraryApp _app;
	private String fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = ((VigilClientApp) this.getApplicationContext()).getLibraryApp();
		setContentView(R.layout.activity_saved_image);
		Intent intent = this.getIntent();
		fileName = intent.getExtras().getString("fileName");

		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendImage();
			}
		});
		_image = findViewById(R.id.iv_image);
		_image.setScaleType(ImageView.ScaleType.MATRIX);
		_image.setOnTouchListener(new android.view.View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking strips the pointer-index bits, so the second finger's down and up events
				// match these cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// The fit is recomputed on the first press after each adjustUI, so the
						// matrix starts from the fitted state.
						if (_isFirstTouch) {
							_matrix.set(getMatrix(_currentImage));
							_centerPoint.x = _fullSizeLeft + (_fullSizeRight - _fullSizeLeft) / 2;
							_centerPoint.y = _fullSizeTop + (_fullSizeBottom - _fullSizeTop) / 2;
							_isFirstTouch = false;
						}
						_mode = _DRAG;
						_savedMatrix.set(_matrix);
						_start.set(event.getX(), event.getY());
						_startPoint.set((int) event.getX(0), (int) event.getY(0));
						break;
					case MotionEvent.ACTION_UP:
						resetLiveViewSize();
						_mode = _NONE;
						break;
					case MotionEvent.ACTION_POINTER_UP:
						resetLiveViewSize();
						_mode = _NONE;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						_oldDist = spacing(event);
						// Two fingers 10 px apart or closer never start a zoom, which avoids
						// dividing by a near-zero distance later.
						if (_oldDist > 10.0) {
							_savedMatrix.set(_matrix);
							float midPointX = event.getX(0) + event.getX(1);
							float midPointY = event.getY(0) + event.getY(1);
							_midPoint.set(midPointX / 2, midPointY / 2);
							_mode = _ZOOM;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (_mode == _DRAG) {
							// The move starts from the saved matrix each time, so the translation
							// is the total offset since the press, not a sum of steps.
							_matrix.set(_savedMatrix);
							_matrix.postTranslate(event.getX() - _start.x, event.getY() - _start.y);
						} else if (_mode == _ZOOM) {
							double newDist = spacing(event);
							if (newDist > 10.0) {
								// The ratio is against the spacing at the second finger's press.
								// For example, 200 px growing to 300 px scales by 1.5 about the
								// midpoint.
								double scale = newDist / _oldDist;
								_matrix.set(_savedMatrix);
								_matrix.postScale((float) scale, (float) scale, _midPoint.x, _midPoint.y);
							}
						}
						break;
				}
				_image.setImageMatrix(_matrix);
				// Returning true keeps the following MOVE and UP events of the gesture coming to
				// this listener.
				return true;
			}

		});
		// If the file cannot be loaded, the exception is dropped and _currentImage stays null.
		// getMatrix then returns an identity matrix, and resetLiveViewSize does nothing.
		try {
			File photoFile = new File(Settings.getInstance().getImagePath()+"/" + fileName);
			_currentImage = getBitmapFromUri(FileProvider.getUriForFile(this, LibraryApp.fileprovider,
					photoFile));
			_image.setImageBitmap(_currentImage);
			adjustUI();
		} catch (Exception e) {
			e.toString();
		}

	}
	
	/**
	 * Opens the URI read-only, decodes the whole file at full size, and closes the descriptor
	 * before returning.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
	    ParcelFileDescriptor parcelFileDescriptor =
	            getContentResolver().openFileDescriptor(uri, "r");
	    Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
	    parcelFileDescriptor.close();
	    return image;
	}
	/**
	 * Fits the bitmap to the screen by the smaller of the two ratios and centres it on the other
	 * axis. For example, a 1080x1920 screen and a 1920x1080 bitmap give ratio 0.5625 and a scaled
	 * height of 607. That makes top (1920-607)/2 = 656, so the rectangle is 0,656 to 1080,1263.
	 */
	public Matrix getMatrix(Bitmap bm) {
		if(bm==null)
			return new Matrix();

		int displayerWidth = _app.getScreenUtils().getScreenWidth();
		int displayerHight = _app.getScreenUtils().getScreenHeight();

		float ratioWidth = (float) displayerWidth / bm.getWidth();
		float ratioHight = (float) displayerHight / bm.getHeight();
		float ratio = (ratioWidth < ratioHight) ? ratioWidth : ratioHight;
		int deltaWidth = 0;
		int deltaHight = 0;
		if (ratioWidth > ratioHight) {
			deltaWidth = (displayerWidth - (int) (bm.getWidth() * ratio)) / 2;
		} else {
			deltaHight = (displayerHight - (int) (bm.getHeight() * ratio)) / 2;
		}
		_fullSizeLeft = deltaWidth;
		_fullSizeTop = deltaHight;
		_fullSizeRight = _fullSizeLeft + (int) (bm.getWidth() * ratio);
		_fullSizeBottom = _fullSizeTop + (int) (bm.getHeight() * ratio);
		Matrix matrix = new Matrix();
		matrix.setScale(ratio, ratio);
		matrix.postTranslate(_fullSizeLeft, _fullSizeTop);
		return matrix;
	}

	/**
	 * Also re-arms the first-touch refit, so the next press starts from the fitted matrix as well.
	 */
	public void adjustUI() {
		_isFirstTouch = true;
		resetLayout();
		
	}
	
	public void resetLayout(){
		_matrix.set(getMatrix(_currentImage));
		_centerPoint.x = _fullSizeLeft + (_fullSizeRight - _fullSizeLeft) / 2;
		_centerPoint.y = _fullSizeTop + (_fullSizeBottom - _fullSizeTop) / 2;
		_image.setImageMatrix(_matrix);
	}
	
	/**
	 * Runs when a pointer lifts. If the image is smaller than the screen in both axes, or less
	 * than 10 px larger in either, it refits. Otherwise it pulls the edges back inside the screen.
	 * Without an image (the file could not be read) there is nothing to fit.
	 */
	private void resetLiveViewSize(){
		if (_currentImage == null)
			return;
		// In the matrix array, index 0 is scaleX, index 2 is translateX and index 5 is translateY.
		// The same scale is applied to both axes, because only postScale with equal factors
		// changes it.
		float[] matrix = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		_matrix.getValues(matrix);
		// For example, on a 1080x1920 screen a 1920x1080 bitmap at scale 0.5 is 960x540. That is
		// smaller in both axes, so it snaps back to the fit.
		if ((matrix[0]*_currentImage.getWidth() < _app.getScreenUtils().getScreenWidth()) && (matrix[0]*_currentImage.getHeight() < _app.getScreenUtils().getScreenHeight())) {
			adjustUI();
			return;
		}else if ((matrix[0]*_currentImage.getWidth()-_app.getScreenUtils().getScreenWidth() >= 0 && matrix[0]*_currentImage.getWidth()-_app.getScreenUtils().getScreenWidth() < 10) ||
				  (matrix[0]*_currentImage.getHeight()-_app.getScreenUtils().getScreenHeight() >= 0 && matrix[0]*_currentImage.getHeight()-_app.getScreenUtils().getScreenHeight() < 10)) {
			adjustUI();
			return;
		}
		boolean isOutOfRange = false;
		// Check whether live view is out of the screen
		if (matrix[2] > 0) {
			// A gap at the left edge is closed by moving the image's left edge to 0; index 5 below
			// does the same for the top.
			matrix[2] = 0;
			_savedMatrix.setValues(matrix);
			isOutOfRange = true;
		}
		if (matrix[5] > 0) {
			matrix[5] = 0;
			_savedMatrix.setValues(matrix);
			isOutOfRange = true;
		}
		// If the right edge is inside the screen, the image is centred when narrower than the
		// screen, or its right edge is aligned with the screen's. For example, screen 1080, scaled
		// width 2160 and translateX -1500 gives translateX -1080.
		if ((matrix[2]+matrix[0]*_currentImage.getWidth()) < _app.getScreenUtils().getScreenWidth()) {
			if (_app.getScreenUtils().getScreenWidth() > matrix[0] * _currentImage.getWidth()) {
				matrix[2] = (_app.getScreenUtils().getScreenWidth() - matrix[0] * _currentImage.getWidth())/2;
			}else {
				matrix[2] = _app.getScreenUtils().getScreenWidth() - matrix[0] * _currentImage.getWidth();
			}
			_savedMatrix.setValues(matrix);
			isOutOfRange = true;
		}
		if ((matrix[5]+matrix[0]*_currentImage.getHeight()) < _app.getScreenUtils().getScreenHeight()) {
			if (_app.getScreenUtils().getScreenHeight() > matrix[0] * _currentImage.getHeight()) {
				matrix[5] = (_app.getScreenUtils().getScreenHeight() - matrix[0] * _currentImage.getHeight())/2;
			}else {
				matrix[5] = _app.getScreenUtils().getScreenHeight() - matrix[0] * _currentImage.getHeight();
			}
			_savedMatrix.setValues(matrix);
			isOutOfRange = true;
		}
		// Over 20 times the screen size in either axis, no value is clamped. _matrix then falls
		// back to _savedMatrix, which holds the matrix from the last press unless a clamp above
		// overwrote it.
		if (matrix[0]*_currentImage.getWidth() > _app.getScreenUtils().getScreenWidth()*20 ||
				matrix[0]*_currentImage.getHeight() > _app.getScreenUtils().getScreenHeight()*20) {
			isOutOfRange = true;
		}

		if (isOutOfRange){
			_matrix.set(_savedMatrix);
		}
	}

	/**
	 * Distance between the first two pointers. For example, (0,0) and (30,40) gives 50. With one
	 * pointer it returns 0, which is below the 10 px threshold and so blocks zooming.
	 */
	private double spacing(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The app is re-initialised with this activity before the image is refitted against the
		// screen size it then reports.
		_app.initialize(this);
		adjustUI();
	}
	public void sendImage() {

		_app._isSending = true;
		File photoFile = new File(Settings.getInstance().getImagePath()+"/" + fileName);
		Uri photoURI = FileProvider.getUriForFile(this, LibraryApp.fileprovider,
				photoFile);
		Intent email = new Intent(Intent.ACTION_SEND);
		String[] email_address = new String[1];
		email_address[0] = Settings.getInstance().getMailUrl();
		String[] cc = new String[0];
		email.putExtra(Intent.EXTRA_EMAIL, email_address);
		email.putExtra(Intent.EXTRA_CC, cc);
		email.putExtra(Intent.EXTRA_SUBJECT, getResources()
				.getString(R.string.library_mailSubject));
		email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		email.putExtra(Intent.EXTRA_STREAM, photoURI);
		email.setType("application/octet-stream");
		email.setType("image/*");
		startActivity(email);
		_app._isSending = false;
	}

	
}
