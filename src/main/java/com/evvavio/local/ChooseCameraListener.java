/*
 * Lets the user drag a camera from a horizontal list onto a tile of the live-view grid.
 * DvrLongClickListener starts the drag: it sizes and places a floating VideoView (_chosenCamera)
 * over the pressed list item, copies that item's camera and image into it, shows it, and stops the
 * scroll view from taking the touch stream. ChooseCameraListener then moves the floating view with
 * each finger move, kept inside the live-view container. On release it hides the view, gives the
 * camera to the grid tile under the last finger position, and sets the pause button from the relay
 * state. ACTION_DOWN must come first, because it fetches the container that the later cases use.
 */
package com.evvavio.local;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.StringUtils;
import com.evvavio.library.live.LiveViewContainer;
import com.evvavio.library.live.VideoView;
import com.evvavio.library.setting.Settings;
import com.evvavio.vigilclientview2.R;

/**
 * Moves the floating view by raw screen deltas. It keeps _lastX/_lastY as the last raw finger
 * position, which ACTION_UP also uses as the drop point.
 */
public class ChooseCameraListener implements View.OnTouchListener {
	
	public ChooseCameraListener(HorizontalScrollView cameraList, VideoView chosenCamera) {
		_cameraList = cameraList;
		_chosenCamera = chosenCamera;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) { 
		switch (event.getAction()) { 
		case MotionEvent.ACTION_DOWN:
			// The relay flag is cleared at the start of each gesture, so each drop decides the
			// pause button afresh.
			hasRelay = false;
			_lastX = (int) event.getRawX(); 
			_lastY = (int) event.getRawY();
			// The container is fetched again on every ACTION_DOWN. MOVE and UP use it, so they
			// rely on a DOWN having run first.
			_container=Settings.getInstance().getLiveViewContainer();
			break; 
		case MotionEvent.ACTION_MOVE: 
			// Each move adds only the change since the previous event. For example, last x 100 and
			// now 112 adds 12 to leftMargin, and _lastX then becomes 112.
			int dx = (int) event.getRawX() - _lastX;
			int dy = (int) event.getRawY() - _lastY;
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _chosenCamera .getLayoutParams(); 
				layoutParams.leftMargin = layoutParams.leftMargin +dx;
				layoutParams.topMargin = layoutParams.topMargin + dy;
			
			if(layoutParams.leftMargin<0)
				layoutParams.leftMargin =0;
			if(layoutParams.topMargin<0)
				layoutParams.topMargin = 0;
			// Right-edge clamp, using the width of the view this listener is attached to. For
			// example, container width 1080, view width 200 and margin 950 gives a margin of 880.
			if(layoutParams.leftMargin+v.getWidth()>_container.getWidth())
				layoutParams.leftMargin = _container.getWidth()- v.getWidth();
			if(layoutParams.topMargin>_container.getHeight())
				layoutParams.topMargin = _container.getHeight(); 
				
			_chosenCamera.setLayoutParams(layoutParams); 
			_lastX = (int) event.getRawX();
			_lastY = (int) event.getRawY();
			break; 
			
		case MotionEvent.ACTION_UP: 
			_chosenCamera.setVisibility(View.GONE);
			_cameraList.requestDisallowInterceptTouchEvent(false);
			// Replace the camera of the video view under the drop point
			for (int i=0; i<_container.getChildCount(); i++){
				View view = _container.getChildAt(i);
				if (view instanceof VideoView) {
					VideoView videoView = (VideoView)view;
					// Tiles whose index key is 0 are neither drop targets nor counted for relay.
					if (videoView.getIndexKey()!=0) {
						Rect rect = new Rect(videoView.getLeft(), videoView.getTop(), videoView.getRight(), videoView.getBottom());
						// The tile's bounds are in container coordinates. Shifting them down by
						// the container's top margin lets them be compared with the raw screen
						// point of the drop.
						rect.offsetTo(rect.left,rect.top+_container.getTopMargin());
						if(rect.contains(_lastX,_lastY)){
							videoView.clear(false);
							videoView.setCamera(_chosenCamera.getCamera());
							videoView._isChanged=true;
							videoView.setShowImage(true);
							// Records the new camera for this tile's key in the shared settings
							// map.
							Settings.getInstance().getLiveViewNetInfoMap().put(videoView.getIndexKey(), videoView.getCamera());
							videoView.showImage(true);
						}
						// Any tile whose camera's DVR has a non-empty traversal IP sets the flag,
						// not only the tile that received the drop.
						if(videoView.getCamera()!=null && videoView.getCamera().getDvr()!=null && !StringUtils.isEmpty(videoView.getCamera().getDvr().getTraversalIp()))
							hasRelay =true;
					}
					
				}
			}
			if(_container.getListener()!=null){
				// The pause button is shown only when some tile uses a relay and the app reports
				// the relay as disconnected; otherwise it is hidden.
				if(hasRelay && _container.getLibapp().isRelayDisconnect()){
					_container.getListener().pauseBtnShow(true);
				}else{
					_container.getListener().pauseBtnShow(false);
				}
			}
			break; 
		} 
		// Returning false leaves the event for other handlers on the view as well.
		return false; 
	}
	private boolean hasRelay =false;
	private final HorizontalScrollView _cameraList;
	private final VideoView _chosenCamera;
	private int _lastX = 0; 
	private int _lastY = 0; 
	private LiveViewContainer _container;
	private static final String TAG = ChooseCameraListener.class.getSimpleName();
	
	
	
	/**
	 * Starts a drag when a list item is long-pressed. The pressed view must be a VideoView,
	 * because it is cast to one.
	 */
	public static class DvrLongClickListener implements View.OnLongClickListener {
		private final HorizontalScrollView _cameraList;
		private final VideoView _chosenCamera;
		private final LiveViewContainer _container;
		
		public DvrLongClickListener(HorizontalScrollView cameraList, VideoView chosenCamera) {
			_cameraList = cameraList;
			_chosenCamera = chosenCamera;
			// The container is read once, at construction, unlike the touch listener, which reads
			// it again on every press.
			_container=Settings.getInstance().getLiveViewContainer();
		}

		@Override
		public boolean onLongClick(View v) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _chosenCamera .getLayoutParams(); 
			
			layoutParams.width = v.getWidth();
			layoutParams.height = v.getHeight();
			layoutParams.topMargin = _container.getHeight();
			// Turns the item's position in the scrolled content into its visible position, plus 5
			// px. For example, item left 600 and scrollX 400 gives 205.
			layoutParams.leftMargin = v.getLeft() - _cameraList.getScrollX() + 5;
			_chosenCamera.setLayoutParams(layoutParams);
			_chosenCamera.setVisibility(View.VISIBLE);
			// Keeps the HorizontalScrollView from taking over the following moves;
			// ChooseCameraListener's ACTION_UP allows interception again.
			_cameraList.requestDisallowInterceptTouchEvent(true);
			_chosenCamera.setCamera(((VideoView)v).getCamera());
			// Items that have shown a frame get a dark gray background; the others get the
			// no-image drawable behind the copied image.
			if(((VideoView)v).hasFirstImageShown()){
				_chosenCamera.setLayoutBackground(Color.DKGRAY);
				
			}else{
				_chosenCamera.setLayoutBackground(0);
				_chosenCamera.setBackgroundResource(R.drawable.library_viewnoimage);
			}
			_chosenCamera.setImageBitmap(((VideoView)v).getCurrentImage());

			// Returning false does not consume the long click.
			return false;
		} 
	}

}
