package com.evvavio.library.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvavio.library.R;
import com.evvavio.library.common.HttpRequest;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.MLog;
import com.evvavio.library.setting.Permissions;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.io.InputStream;
import java.util.Vector;

import de.greenrobot.event.EventBus;

/**
 * One live-view cell: a grid slot (its index key is its key in Settings' live-view map), a
 * thumbnail of the camera strip, or the hidden copy that is dragged (index key 0). It shows its
 * camera's live picture, the DVR's JPEG live picture fetched one after the other, with the camera
 * name and the server's state. A touch posts the cell on EventBus, so that the main screen knows
 * which camera a tap or long press is on; the touch itself goes on to the pager.
 */
public class VideoView extends VideoViewUI {
	private static final String TAG = "VideoView";
	/** Pause between two pictures of a cell, ms. */
	private static final int IMAGE_INTERVAL = 500;

	/** True while servers are refreshed or deleted; the cells fetch nothing meanwhile. */
	public static boolean _isRefreshing = false;
	/** Set when a camera was dropped on this cell. */
	public boolean _isChanged = false;

	private final LibraryApp _app;
	private final boolean _isShowName;
	private final boolean _isShowFlag;
	private int _indexKey = 0;
	private Camera _camera;
	private boolean _hasFirstImageShown = false;
	private boolean _hasMoved = false;
	/** True from showImage until stopImage: the picture is wanted while the window is shown. */
	private boolean _isToShow = false;
	private LiveImageThread _imageThread;

	/**
	 * @param isShowName show the camera name on the picture
	 * @param isShowFlag show the server's state flag (logged in or not)
	 * @param layoutRes  the cell's layout, view_liveview
	 */
	public VideoView(LibraryApp app, Context context, boolean isShowName, boolean isShowFlag, int layoutRes) {
		super(context, layoutRes);
		_app = app;
		_isShowName = isShowName;
		_isShowFlag = isShowFlag;
	}

	public int getIndexKey() {
		return _indexKey;
	}

	public void setIndexKey(int indexKey) {
		_indexKey = indexKey;
	}

	public void setCamera(Camera camera) {
		_camera = camera;
		_hasMoved = false;
		showFlag();
	}

	public Camera getCamera() {
		return _camera;
	}

	public VigilDvr getDvr() {
		return _camera == null ? null : _camera.getDvr();
	}

	/** -1 without a camera. */
	public int getDvrIndex() {
		return _camera == null ? -1 : _camera.getDvrIndex();
	}

	public int getCloudIndex() {
		return _camera == null ? -1 : _camera.getCloudIndex();
	}

	public boolean isVCM() {
		return _camera != null && _camera.isVCM();
	}

	public boolean hasFirstImageShown() {
		return _hasFirstImageShown;
	}

	public void setHasFirstImageShown(boolean hasFirstImageShown) {
		_hasFirstImageShown = hasFirstImageShown;
	}

	/** True once the drag copy was moved after it took its camera. */
	public boolean isHasMoved() {
		return _hasMoved;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		if (_indexKey == 0 && getVisibility() == View.VISIBLE && getLayoutParams() != null) {
			_hasMoved = true;
		}
		super.setLayoutParams(params);
	}

	/** The camera name and the server's flag, as the camera now is. */
	public void showFlag() {
		VigilDvr dvr = getDvr();
		setCameraNameText(_isShowName && _camera != null && _camera.getName() != null ? _camera.getName() : "");
		if (!_isShowFlag || dvr == null) {
			setFlag(0);
		} else {
			setFlag(dvr.isLoggedIn() ? R.drawable.menu_online : R.drawable.menu_offline);
		}
	}

	/**
	 * Starts showing the camera's live picture.
	 *
	 * @param isShowProgress show the spinner until the first picture
	 */
	public void showImage(boolean isShowProgress) {
		stopImage();
		VigilDvr dvr = getDvr();
		if (dvr == null || dvr.getIP() == null || _camera.getNumber() == null) {
			return;
		}
		if (!Permissions.getInstance().checkPermission(Permissions.VIEW_LIVE, dvr)) {
			showSmallText(R.string.library_note_live_permission);
			return;
		}
		hideSmallText();
		showProgressBar(isShowProgress && !_hasFirstImageShown);
		_isToShow = true;
		startImageThread();
	}

	/** showImage(true) once the cell is laid out. */
	public void postShow() {
		post(new Runnable() {
			@Override
			public void run() {
				showImage(true);
			}
		});
	}

	private void startImageThread() {
		final LiveImageThread thread = new LiveImageThread(_camera, IMAGE_INTERVAL);
		thread._listener = new LiveImageThread.OnImageListener() {
			@Override
			public void onImage(Bitmap bitmap) {
				if (_imageThread != thread)
					return;
				_hasFirstImageShown = true;
				hideSmallText();
				showProgressBar(false);
				setShowImage(false);
				setImageBitmap(bitmap);
			}

			@Override
			public void onError(int strRes) {
				if (_imageThread == thread && !_hasFirstImageShown)
					showSmallText(strRes);
			}
		};
		_imageThread = thread;
		thread.start();
	}

	/** Stops the picture; the last one stays. */
	public void stopImage() {
		_isToShow = false;
		stopImageThread();
		showProgressBar(false);
	}

	private void stopImageThread() {
		if (_imageThread != null) {
			_imageThread.stopThread();
			_imageThread = null;
		}
	}

	/**
	 * Stops the picture and drops the camera.
	 *
	 * @param isClearImage also drop the last picture; false keeps it until the next camera's first
	 *                     picture
	 */
	public void clear(boolean isClearImage) {
		stopImage();
		_camera = null;
		_isChanged = false;
		hideSmallText();
		showFlag();
		if (isClearImage) {
			_hasFirstImageShown = false;
			setShowImage(false);
			setImageBitmap(null);
		}
	}

	/** A cell hidden with its window stops fetching, and starts again when shown. */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility != View.VISIBLE) {
			stopImageThread();
		} else if (_isToShow && _imageThread == null && !_app._isAutoDisconnected) {
			startImageThread();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopImageThread();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && _indexKey != 0) {
			EventBus.getDefault().post(this);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Fetches a camera's live picture from its DVR, the JPEG of /live?cmd=getImage in the image
	 * quality of the settings, one after the other, and hands each to the main thread.
	 */
	static class LiveImageThread extends Thread {
		interface OnImageListener {
			void onImage(Bitmap bitmap);

			/** A string resource telling why no picture came. */
			void onError(int strRes);
		}

		private static final int TIMEOUT = 10000;
		private final Camera _camera;
		private final int _interval;
		private final Handler _handler = new Handler(Looper.getMainLooper());
		OnImageListener _listener;
		private volatile boolean _isToRun = true;
		private volatile HttpRequest _http;

		LiveImageThread(Camera camera, int interval) {
			super("LiveImage");
			_camera = camera;
			_interval = interval;
		}

		static String getUrl(Camera camera) {
			VigilDvr dvr = camera.getDvr();
			return dvr.getIP() + ":" + dvr.getPort() + "/live?cmd=getImage&camera=" + camera.getNumber()
					+ "&quality=" + Settings.getInstance().getImageQuality();
		}

		@Override
		public void run() {
			while (_isToRun) {
				if (!_isRefreshing)
					fetch();
				try {
					Thread.sleep(_interval);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		private void fetch() {
			_http = new HttpRequest(_camera.getDvr());
			Vector<Object> result;
			try {
				result = _http.getInputStream(getUrl(_camera), TIMEOUT);
			} catch (RuntimeException e) {
				// the request was stopped under way
				return;
			}
			int status = (Integer) result.get(0);
			Bitmap bitmap = null;
			if (status == 0) {
				try (InputStream in = (InputStream) result.get(1)) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					MLog.e(TAG, "fetch: " + e);
				}
				if (bitmap == null)
					status = R.string.library_messageNoCameraData;
			}
			final Bitmap image = bitmap;
			final int error = status;
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (!_isToRun)
						return;
					if (image != null)
						_listener.onImage(image);
					else
						_listener.onError(error);
				}
			});
		}

		void stopThread() {
			_isToRun = false;
			HttpRequest http = _http;
			if (http != null)
				http.stopHttp();
			interrupt();
		}
	}
}
