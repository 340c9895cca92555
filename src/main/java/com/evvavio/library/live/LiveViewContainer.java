package com.evvavio.library.live;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.MLog;
import com.evvavio.library.listener.LiveViewContainerListener;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;

import java.util.HashMap;

/**
 * One page of the live grid in the current layout "columns,rows" (Settings.getCurrentLayout).
 * Page p holds the cells with the keys p * cells + 1 to (p + 1) * cells of Settings' live-view
 * map; each cell shows the camera stored under its key. Cameras reached through a relay
 * (traversal) can be stopped and resumed apart from the others.
 */
public class LiveViewContainer extends ViewGroup {
	private static final String TAG = "LiveViewContainer";
	private final Context _context;
	private final LibraryApp _libApp;
	private int _pageNum = 0;
	/** Room left above and below the cells for the screen's top bar and toolbar. */
	private int _margin = 0;
	private int _columns = 2;
	private int _rows = 4;
	private LiveViewContainerListener _listener;

	public LiveViewContainer(Context context) {
		super(context);
		_context = context;
		_libApp = Settings.getInstance().getLibApp(null);
		setBackgroundColor(Color.BLACK);
	}

	public void setPageNum(int pageNum) {
		_pageNum = pageNum;
	}

	public void setMargin(int margin) {
		_margin = margin;
		requestLayout();
	}

	/** The page's top on the screen, to compare the cells with raw touch points. */
	public int getTopMargin() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		return location[1];
	}

	public void setListener(LiveViewContainerListener listener) {
		_listener = listener;
	}

	public LiveViewContainerListener getListener() {
		return _listener;
	}

	public LibraryApp getLibapp() {
		return _libApp;
	}

	/** Builds the cells anew and starts them. */
	public void setChildLayout() {
		setChildLayout(true);
	}

	/**
	 * Builds the page's cells for the current layout, each with the camera of its key.
	 *
	 * @param isShowImage start the cells' pictures at once
	 */
	public void setChildLayout(boolean isShowImage) {
		stopShowImageThread();
		removeAllViews();
		String[] layout = Settings.getInstance().getCurrentLayout().split(",");
		_columns = Integer.parseInt(layout[0].trim());
		_rows = Integer.parseInt(layout[1].trim());
		int unit = _columns * _rows;
		HashMap<Integer, Camera> map = Settings.getInstance().getLiveViewNetInfoMap();
		for (int i = 0; i < unit; i++) {
			VideoView view = new VideoView(_libApp, _context, true, true, R.layout.view_liveview);
			view.setIndexKey(_pageNum * unit + i + 1);
			view.setPadding(1, 1, 1, 1);
			view.setBackgroundColor(Color.DKGRAY);
			Camera camera = map.get(view.getIndexKey());
			if (camera != null)
				view.setCamera(camera);
			addView(view);
		}
		if (isShowImage)
			restartLiveViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int cellWidth = width / _columns;
		int cellHeight = Math.max(0, height - 2 * _margin) / _rows;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = (i % _columns) * child.getMeasuredWidth();
			int top = _margin + (i / _columns) * child.getMeasuredHeight();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	/** Stops every cell's picture; after an auto-disconnect the cells say so. */
	public void stopShowImageThread() {
		for (int i = 0; i < getChildCount(); i++) {
			if (!(getChildAt(i) instanceof VideoView))
				continue;
			VideoView view = (VideoView) getChildAt(i);
			view.stopImage();
			if (_libApp._isAutoDisconnected && view.getCamera() != null)
				view.showSmallText(R.string.library_messageAutoDisconnect);
		}
	}

	/**
	 * Gives each cell the camera its key now holds and starts it. In the layout "1,1" the camera
	 * of key 1 is shown full size instead, through Settings' handler for the container. No camera
	 * starts while auto-disconnected, nor a relay camera while the relay is disconnected.
	 */
	public void restartLiveViews() {
		MLog.d(TAG, "restartLiveViews() page " + _pageNum);
		HashMap<Integer, Camera> map = Settings.getInstance().getLiveViewNetInfoMap();
		if ("1,1".equals(Settings.getInstance().getCurrentLayout())) {
			stopShowImageThread();
			Handler handler = Settings.getInstance().getHandlerForContainer();
			if (handler != null && map.get(1) != null)
				handler.sendEmptyMessage(0);
			return;
		}
		boolean hasRelay = false;
		boolean isRelayStopped = false;
		for (int i = 0; i < getChildCount(); i++) {
			if (!(getChildAt(i) instanceof VideoView))
				continue;
			VideoView view = (VideoView) getChildAt(i);
			Camera camera = map.get(view.getIndexKey());
			if (camera == null) {
				if (view.getCamera() != null)
					view.clear(true);
				continue;
			}
			if (view.getCamera() != camera) {
				view.clear(false);
				view.setCamera(camera);
			}
			if (_libApp._isAutoDisconnected) {
				view.stopImage();
				view.showSmallText(R.string.library_messageAutoDisconnect);
				continue;
			}
			if (FullSizeLiveView.isRelay(camera)) {
				if (_libApp.isRelayDisconnect()) {
					view.stopImage();
					view.showSmallText(R.string.library_messageAutoDisconnectRelay);
					isRelayStopped = true;
					continue;
				}
				hasRelay = true;
			}
			view.showImage(true);
		}
		if (_listener != null) {
			_listener.pauseBtnShow(isRelayStopped);
			if (hasRelay)
				_listener.startRelayDisconnectTimer(true);
		}
	}

	/** Stops the relay cameras only, and offers the button that resumes them. */
	public void stopShowImageThreadForRelay() {
		boolean hasRelay = false;
		for (int i = 0; i < getChildCount(); i++) {
			if (!(getChildAt(i) instanceof VideoView))
				continue;
			VideoView view = (VideoView) getChildAt(i);
			if (FullSizeLiveView.isRelay(view.getCamera())) {
				view.stopImage();
				view.showSmallText(R.string.library_messageAutoDisconnectRelay);
				hasRelay = true;
			}
		}
		if (!hasRelay)
			hasRelay = FullSizeLiveView.isRelay(Settings.getInstance().getLiveViewNetInfoMap().get(1))
					&& "1,1".equals(Settings.getInstance().getCurrentLayout());
		if (hasRelay && _listener != null)
			_listener.pauseBtnShow(true);
	}

	/** Starts the relay cameras again, with a new relay-disconnect period. */
	public void restartLiveViewsForRelay() {
		boolean hasRelay = false;
		for (int i = 0; i < getChildCount(); i++) {
			if (!(getChildAt(i) instanceof VideoView))
				continue;
			VideoView view = (VideoView) getChildAt(i);
			if (FullSizeLiveView.isRelay(view.getCamera())) {
				view.showImage(true);
				hasRelay = true;
			}
		}
		if (hasRelay && _listener != null)
			_listener.startRelayDisconnectTimer(true);
	}
}
