/*
 * Opens a playback session on a camera's recorder over HTTP on a background thread and hands the
 * outcome back through a handler. The constructor builds a startsession URL from the requested
 * time range, the optional smart-search mask and the recorder routing details. run() sends it,
 * parses the session id and frame count, may ask for the frame at a requested start time, and
 * posts at most one message. That message's what is 0 on success, a string resource id for a known
 * failure, or a negative code otherwise. handleMessage turns it into a playback launch, a
 * thumbnail fetch, a retry or a toast.
 */
package com.evvavio.library.playback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evvavio.library.R;
import com.evvavio.library.common.DateUtils;
import com.evvavio.library.common.HttpRequest;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.live.LibraryFullSizeLiveViewActivity;
import com.evvavio.library.push.GetThumbnailThread;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.Camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class StartPlaybackThread extends HandlerThread {
	private final Context _context;
	private final LibraryApp _app;
	private final Camera _camera;
	private String _timeFrom;
	private String _timeTo;
	private String _timeCurrent;
	private String _url;
	private final ProgressDialog _progressDialog;
	private final StartPlaybackHandler _handler;
    /**
     * Set in run() when the startsession reply contains NEWsession:, and picks which playback
     * activity handleMessage restarts or launches.
     */
    private boolean _isServerPush = false; 
    private final ImageView _imagePreview;
    private final ProgressBar _pbWait;
    private String _smartString;
    /**
     * Sent as SmartSearchThreshold only when _smartString is non-null, and always passed on in the
     * launch bundle.
     */
    private int Threshold;
    private boolean _isShowSmart;
    private int _timeOffset;
    private boolean _isCancel = false;
    
    /**
     * Enabled by setIsPatchForCubeCamera; it swaps some failures for in-place retries and a
     * success for restarting the current activity with the new session.
     */
    private boolean _isPatchForCubeCamera = false;
    private boolean _isShowBar = true;
    /**
     * Set to true only when a start time is given, and passed as isPause in the launch bundle.
     */
    private boolean _isPause = false;
    private int  _total = 0;
    private int _session = 0;
    /**
     * Starts at 1, so run() performs the start-time lookup; afterwards it holds the located frame
     * or half of _total.
     */
    private int _frameNum = 1;
    /**
     * Milliseconds run() waits before posting an add-DVR failure in cube mode, and the delay
     * handed to getNewSession.
     */
    private int _sleepTime = 1;
    private boolean isCrPlayBack = false;
    
	public StartPlaybackThread(LibraryApp app, Context context, Camera camera, 
			 boolean isUTC, int timeOffset, String timeFrom, String timeTo, String timeCurrent, 
			 boolean isShowSmart, String smartString, int Threshold,ImageView imagePreview, ProgressDialog progressDialog, ProgressBar pbWait) {
		super("StartPlaybackThread");

		_app = app;
		_context = context;
		_camera = camera;
		_imagePreview = imagePreview;
        _pbWait = pbWait;
        _smartString = smartString;
        this.Threshold = Threshold;
        _isShowSmart = isShowSmart;
        _timeOffset = timeOffset;

        // UTC times are shifted by timeOffset into device time, keeping the yyyy-MM-dd HH:mm:ss
        // pattern; a null time stays null.
        if (isUTC) {
        	if (timeFrom != null)
				_timeFrom = DateUtils.getDeviceTimeFromUTC(timeFrom, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", timeOffset);
			if (timeTo != null)
				_timeTo = DateUtils.getDeviceTimeFromUTC(timeTo, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", _timeOffset);
			if (timeCurrent != null)
				_timeCurrent = DateUtils.getDeviceTimeFromUTC(timeCurrent, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", _timeOffset);
		} else {
			_timeFrom = timeFrom;
			_timeTo = timeTo;
			_timeCurrent = timeCurrent;
		}

		_url  = camera.getDvr().getIP() + ":" + camera.getDvr().getPort();
		_url += "/playback?cmd=startsession&camera=" + camera.getNumber() + "&from=" + _timeFrom + "&to=" + _timeTo;

		// Destination MAC and port are appended only when both are present and non-empty; run()
		// repeats this rule for the findframe URL.
		if (camera.getDvr().getDstMac() != null && !camera.getDvr().getDstMac().isEmpty() && camera.getDvr().getDstPort() != null && !camera.getDvr().getDstPort().isEmpty()) {
			_url += "&dstmac=" + camera.getDvr().getDstMac() + "&dstport=" + camera.getDvr().getDstPort();
		}
		if (_smartString != null) {
			_url += "&SmartSearchMask="+_smartString+"&SmartSearchThreshold="+Threshold;
		}

		_url += "&mac=" + camera.getDvr().getSerial();
        // Only spaces are escaped, which covers the space between date and time in the from and to
        // values.
        _url = _url.replaceAll(" ", "%20");
		_progressDialog = progressDialog;
		_isShowBar = progressDialog != null ? true : false;
        // Only requests without a preview image raise the global handler id, and the handler keeps
        // the id current at this point for the stale check in handleMessage.
        if (imagePreview == null) {
        	Settings.getInstance().setHandlerId(Settings.getInstance().getHandlerId() + 1);
        }
		// Handler() with no looper argument binds to the constructing thread's looper, so
		// handleMessage runs there and not on this thread.
		_handler = new StartPlaybackHandler(this, Settings.getInstance().getHandlerId());
	}

	/**
	 * Only the final activity launch in handleMessage checks this flag; the session is still
	 * opened and toasts are still shown.
	 */
	public void setVideoCancel() {
		_isCancel = true;
	}
	
	/**
	 * Replaces HandlerThread's looper loop, so the thread performs this one request and then ends.
	 */
	@Override
	public void run() {
		if (_camera == null)
			return;

        Message msg;
		HttpRequest httpRequest;
        
        try {
            httpRequest = new HttpRequest(_camera.getDvr());

			// The startsession call has a 60000 ms timeout; the vector holds a status code, the
			// response stream and its length as a Long, in that order.
			Vector<Object> data = httpRequest.getInputStream(_url, 60000);
			msg = new Message();
			msg.what = 0;

			// A nonzero status is forwarded as the message code: positive values are string ids
			// shown as toasts, and negative ones fall to the no-data branch.
			if ((Integer) data.get(0) != 0) {
				msg.what = (Integer) data.get(0);
				// In cube mode without a progress bar, an add-DVR failure on the server-push
				// screen waits _sleepTime ms before being posted, which spaces out the retry that
				// handleMessage starts.
				if(msg.what >0 && !_isShowBar&& _isPatchForCubeCamera
						&&msg.what==R.string.library_addDvrFailed
						&&_context instanceof  LibraryPlaybackActivityForServerPush) {
					Thread.sleep(_sleepTime);
				}
				_handler.sendEmptyMessage(msg.what);
				return;
			}

			InputStream inStream = (InputStream) data.get(1);
			byte[] content = readContent(inStream, ((Long) data.get(2)).longValue());

			// Decoded with the platform default charset; an empty body contains neither marker and
			// ends in the no-data message.
			String retData = new String(content);
			
			if (retData.contains("CPU/Memory usage is high on remotehost, request is denied.")) {
				_handler.sendEmptyMessage(R.string.library_messageSearchFullLoaded);
				return;
			} else if (retData.contains("result:ok")) {
				_isServerPush = retData.contains("NEWsession:");
				// Values are sliced between fixed markers, and 12 and 8 are the lengths of
				// totalframes: and session:. For example, session:42,totalframes:300,result:ok
				// gives _session 42 and _total 300; a malformed reply throws and is posted as -2.
				int startPos = retData.indexOf("totalframes:") + 12;
				int endPos = retData.indexOf(",result:ok");
				_total = Integer.parseInt(retData.substring(startPos, endPos));

				startPos = retData.indexOf("session:") + 8;
				endPos = retData.indexOf(",totalframes:");
				_session  = Integer.parseInt(retData.substring(startPos, endPos));
				_isPause = false;
				if (_timeCurrent != null && _frameNum == 1) { // look up the frame for the requested start time
					_isPause = true;
					String url = _camera.getDvr().getIP() + ":" + _camera.getDvr().getPort() + "/playback?cmd=findframe&session="+_session+ "&time=" + _timeCurrent;
					if (_camera.getDvr().getDstMac() != null && !_camera.getDvr().getDstMac().isEmpty() && _camera.getDvr().getDstPort() != null && !_camera.getDvr().getDstPort().isEmpty()) {
						url += "&dstmac=" + _camera.getDvr().getDstMac() + "&dstport=" + _camera.getDvr().getDstPort();
					}
					url = url.replaceAll(" ", "%20");
					data = httpRequest.getInputStream(url);
					// Until the lookup succeeds, the start frame falls back to the middle of the
					// range: 300 frames gives frame 150.
					_frameNum = _total / 2;
					if ((Integer) data.get(0) == 0) {
			            inStream = (InputStream) data.get(1);
			            content = readContent(inStream, ((Long) data.get(2)).longValue());

						String ret = new String(content);
				        if (ret.contains("result:ok")) {	
				            msg.what = 0;
							// frame: is 6 characters long, so the digits between it and ,result:ok
							// become the start frame.
							startPos = ret.indexOf("frame:") + 6;
							endPos = ret.indexOf(",result:ok");
							_frameNum = Integer.parseInt(ret.substring(startPos, endPos));
				        } 
					}
				}
			} else {				
				_handler.sendEmptyMessage(R.string.library_messageSearchNoData);
				return;
			}            
			_handler.sendMessage(msg);
		} catch (SocketTimeoutException e) {
			_handler.sendEmptyMessage(R.string.library_messagePlaybackTimeOut);
        } catch (Exception e) {
            _handler.sendEmptyMessage(-2);
        }
    }

	/**
	 * Reads at most contentLength bytes in 8192-byte chunks and stops early at end of stream, so
	 * the result can be shorter than declared. For example, 20000 is read as 8192, 8192 and 3616
	 * bytes. A length of 0 returns an empty array, and a negative or larger-than-int length
	 * throws.
	 */
	private static byte[] readContent(InputStream inStream, long contentLength) throws IOException {
		if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
			throw new IOException("Invalid content length: " + contentLength);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(contentLength, 8192));
		byte[] buffer = new byte[8192];
		long remaining = contentLength;
		while (remaining > 0) {
			int len = inStream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (len <= 0) {
				break;
			}
			out.write(buffer, 0, len);
			remaining -= len;
		}
		return out.toByteArray();
	}

	/**
	 * The dialog is dismissed first, so it closes even when the message is then dropped as stale.
	 */
	private void handleMessage(Message msg, int handlerId) {
		if(_progressDialog != null)
			_progressDialog.dismiss();
		
        // The stale check applies only to dialog-driven requests without a preview: if id 5 was
        // taken and a later request raised the global id to 6, the reply for 5 is ignored.
        if (_isShowBar && _imagePreview == null) {
        	if (_progressDialog == null||handlerId < Settings.getInstance().getHandlerId()) {
        		return;
        	}
        }

        if (msg.what == 0) {
        	if (_imagePreview == null) {
	            Intent intent = new Intent();
				// In cube mode a success restarts the current screen with the new session; the
				// cast relies on _context being the activity that matches _isServerPush.
				if (_isServerPush) {
					if (_isPatchForCubeCamera) {
						((LibraryPlaybackActivityForServerPush)_context).startWithNewSession(_session);
						return;
					}
				}else {
					if(_isPatchForCubeCamera) {
						((LibraryPlaybackActivity)_context).startWithNewSession(_session);
						return;
					}
				}
	            
	            // These keys are what the launched playback activity receives: session, frame
	            // count, start frame, time range, smart-search settings, pause flag and camera.
	            Bundle bundle = new Bundle();
	            bundle.putInt("session", _session);
	            bundle.putInt("total", _total);
                bundle.putInt("frameNum", _frameNum);
	            bundle.putString("timeFrom", _timeFrom);
	            bundle.putString("timeTo", _timeTo);
                bundle.putString("smartString", _smartString);
                bundle.putInt("Threshold", Threshold);
                bundle.putBoolean("isShowSmart", _isShowSmart);
                bundle.putBoolean("isPause", _isPause);
	            bundle.putSerializable("Camera", _camera);
				// An open playback screen is closed before the launch: the server-push one stops
				// its session and finishes, and the other one goes back.
				if(_context instanceof LibraryPlaybackActivityForServerPush) {
					((LibraryPlaybackActivityForServerPush)_context).hideLiveView();
					((LibraryPlaybackActivityForServerPush)_context).stopSession();
					((LibraryPlaybackActivityForServerPush)_context).finish();
				}
				if(_context instanceof  LibraryPlaybackActivity) {
					((LibraryPlaybackActivity)_context).hideLiveView();
					((LibraryPlaybackActivity)_context).onBackPressed();
				}

	            intent.putExtras(bundle);
	            intent.setClass(_context, _isServerPush ? LibraryPlaybackActivityForServerPush.class : LibraryPlaybackActivity.class);

	            // Request code 12 identifies this launch in the caller's onActivityResult.
	            if (!_isCancel)
	            	((Activity) _context).startActivityForResult(intent, 12);
        	} else {
        		// With a preview image, the new session is used only to fetch a thumbnail for
        		// _frameNum into that view.
        		new GetThumbnailThread(_app, _context, _camera, _session, _timeCurrent, _frameNum, _imagePreview, _pbWait).start();
            }
        } else if (msg.what > 0) { // Error message
        	// With a progress bar, errors become toasts, and the generic timeout is shown as the
        	// playback-specific timeout text.
        	if (_isShowBar) {
		        if (msg.what == R.string.library_messageTimeOut) {
		        	_app.ToastMessage(R.string.library_messagePlaybackTimeOut);
		        } else {
		        	_app.ToastMessage(msg.what);
		        }       
        	} else {
        		// Without a progress bar, cube mode retries an add-DVR failure by asking the
        		// server-push screen for a new session after _sleepTime.
        		if(_isPatchForCubeCamera && msg.what == R.string.library_addDvrFailed && _context instanceof LibraryPlaybackActivityForServerPush) {
					((LibraryPlaybackActivityForServerPush)_context).getNewSession(_sleepTime);
					return;
        		}
        	}
        } else {
            // Negative codes, such as -2 from run(), are shown as no data; in silent cube mode on
            // a server-push session, a new session is requested instead.
            if (_isShowBar) {
            	_app.ToastMessage(R.string.library_messageSearchNoData);
            } else {
            	if (_isPatchForCubeCamera && _isServerPush && _context instanceof LibraryPlaybackActivityForServerPush) {
            		((LibraryPlaybackActivityForServerPush)_context).getNewSession(_sleepTime);
            		return;
            	}
            }
        }

       	// Reached by every outcome that does not return early: the full-size live view closes when
       	// an unlock handler is set and playback did not start from live. A screen opened from a
       	// Uri closes on failure unless it is a live or playback activity.
       	if (_context instanceof LibraryFullSizeLiveViewActivity && Settings.getInstance().getHandlerForUnLock() != null && !Settings.getInstance().isFromLive()) {
       		((Activity) _context).finish();
       	} else if (Settings.getInstance().isFromUri() && msg.what != 0 && !(_context instanceof LibraryFullSizeLiveViewActivity) 
       			&& !(_context instanceof LibraryPlaybackActivity) && !(_context instanceof LibraryPlaybackActivityForServerPush)) {
       		((Activity) _context).finish();
       	}
       	
	}

	/**
	 * Call this before start() so that run() sees cube mode; sleepTime is in milliseconds.
	 */
	public void setIsPatchForCubeCamera(int sleepTime) {
    	_isPatchForCubeCamera = true;
    	_sleepTime = sleepTime;
    }

	/**
	 * Holds both a weak and a strong reference to the thread; because the strong one keeps the
	 * thread reachable, the loop in handleMessage ends within two passes.
	 */
	private static class StartPlaybackHandler extends Handler {
        private WeakReference<StartPlaybackThread> _outer;
        private final StartPlaybackThread _thread;
		private final int _handlerId;
		
		StartPlaybackHandler(StartPlaybackThread thread, int handlerId) {
		     _outer = new WeakReference<StartPlaybackThread>(thread);
		     _thread = thread;
			 _handlerId = handlerId;
		}

		@Override
		public void handleMessage(Message msg) {
			StartPlaybackThread thread = null;
			do { // restore the weak reference from the strong copy if it was cleared
				thread = _outer.get();

				if (thread == null) {
				  _outer = new WeakReference<StartPlaybackThread>(_thread);
				} else {
					thread.handleMessage(msg, _handlerId);
				}
			} while (thread == null);
		}

	}
}
