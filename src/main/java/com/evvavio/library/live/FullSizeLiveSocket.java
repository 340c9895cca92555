/*
 * Streams one DVR camera's live video into a full-size view. The constructor works out host, port
 * and an 800x600 RGB565 pixel buffer. show264Image starts a SocketThread that connects by TCP
 * socket or by UDP traversal through NATTraversalIF, sends the stream request, parses each packet
 * and queues its frames in _receivedData. The first queued frame starts a DecodeThread, which
 * decodes under SimpleSocket.lock into _mount and posts mUpdateUI to paint the bitmap and update
 * the captions. On failure, stopThread either signals _h264Handler to start a new session or the
 * code signals _httpHandler to switch to HTTP mode.
 */
package com.evvavio.library.live;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.blankj.utilcode.util.ActivityUtils;
import com.evvavio.library.R;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.SimpleSocket;
import com.evvavio.library.playback.LibraryPlaybackActivity;
import com.evvavio.library.playback.LibraryPlaybackActivityForServerPush;
import com.evvavio.library.push.GetThumbnailThread;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.socket.FfmpegIF;
import com.evvavio.library.socket.NATTraversalIF;
import com.evvavio.library.structure.Camera;
import com.evvavio.library.structure.VigilDvr;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Vector;

public class FullSizeLiveSocket {

	public String TAG = "FullSizeLiveSocket";
	
	/**
	 * Static, so shared by every instance: selects UDP traversal through NATTraversalIF instead of
	 * the TCP socket; restart() and stopThread() clear it after five restarts, switching later
	 * sessions to TCP.
	 */
	public static boolean _isUDPTraversal = false;
	private int _port = 0;
	
	private int _width = 0;
	private int _height = 0;
	private long _fps = 0;
	/**
	 * Key-frame header tag chosen by checkFrame; DecodeThread searches for it to skip a backlog,
	 * and it is static like _type, so the last stream parsed sets it for all instances.
	 */
	private static String _iFrameName = "";
	private static int _type = 264;				//4: MPEG4, 264: H.264, 265: H.265
	/**
	 * Counts restarts across instances; stopThread increments it and every successful Decoding
	 * call resets it to 0.
	 */
	private static int _restartCount = 0;
	/**
	 * Milliseconds between received frames, appended once per decoded frame and averaged by
	 * mUpdateUI to show FPS.
	 */
	private final Vector<Long> _vFps = new Vector<Long>();

	private String _cameraNum = "";
	private String _host = "";
	private String _thisTime = "";
	private String _kbps = " kbps";
	private String _encodeType = "";
	private boolean _isSubStream = false;
	private boolean _isRapid = false;
	/**
	 * Run flag read by both threads; cleared by stopThread.
	 */
	private boolean _isToRun = true;
	private boolean _isTraversal = false;
	/**
	 * Set when the decoder reports a new picture size, so the next mUpdateUI rebuilds the layout
	 * and camera caption once.
	 */
	private boolean _isToFitUI = false;
	/**
	 * When true, stopThread asks _h264Handler for a new live session instead of just stopping.
	 */
	private boolean _isToRestart = false;
	private boolean _isH264 = true;
	private boolean _isStopByForce = false;
	private LibraryApp _app = null;
	/**
	 * Decoder output at 2 bytes per pixel; _imageBuf wraps this same array so mUpdateUI can copy
	 * it into _videoBit.
	 */
	private byte[] _mount = null;

    private ByteBuffer _imageBuf = null;
	private Bitmap _videoBit = null;

	private Handler _handler = null;

	private FullSizeLiveView _fullSizeLiveView = null;
	

	private final Runnable showProgressBar = new Runnable() {
		public void run() {
			_fullSizeLiveView.showProgressBar(true);
			_fullSizeLiveView.showSignalLossText(false, 0);
		}
	};
	
	private final Runnable showTimeOut = new Runnable() {
		public void run() {
			_fullSizeLiveView.showSignalLossText(true, R.string.library_messageTimeOut);
			_fullSizeLiveView.showProgressBar(false);
		}
	};

	private Socket _socket = null;
	/**
	 * Queue from SocketThread to DecodeThread; each entry holds [0] payload bytes, [1] bitrate
	 * text, [2] the 40-byte frame header, [3] timestamp text, [4] ms since the previous frame.
	 */
	private Vector<Vector<Object>> _receivedData = null;
	private DecodeThread _decodeThread = null;
	private SocketThread _socketThread = null;
	private VigilDvr _vigilDvr = null;
	
	private Camera _camera = null;



	/**
	 * With no DVR the constructor returns at once and leaves the view and buffers unset;
	 * show264Image then does nothing. Without a live port the port is the DVR port minus 8, e.g.
	 * "8000" gives 7992.
	 */
	FullSizeLiveSocket(LibraryApp app, FullSizeLiveView fv) {
		_app = app;
		_vigilDvr = fv.getDvr();
		if(_vigilDvr == null) return;
		_fullSizeLiveView = fv;
		this._host = _vigilDvr.getIP();
		this._camera = fv.getCamera();
		this._cameraNum = _camera.getNumber();
		this._isSubStream = _camera.isSubstream();
		// Rapid stream is only requested for the main stream.
		this._isRapid = _camera.isSubstream() ? false : _camera.isRapaidstream();
		this._isTraversal = _vigilDvr.getTraversalIp() != null ? true : false;
		SimpleSocket._isTraversal = this._isTraversal;

		try {
			if (_isTraversal) {
				Log.d("relayPort", "live getPort: "+_port);

				if (_isUDPTraversal) {
					if (_vigilDvr.getLivePort() == null) {
						_port = Integer.parseInt(_vigilDvr.getPort()) - 8;
					} else {
						_port = Integer.parseInt(_vigilDvr.getLivePort());
					}
				} else {
					// TCP traversal takes the port after the colon of the traversal address, e.g.
					// "x:9000" gives 9000, while _host stays the DVR's own IP.
					int colon = _vigilDvr.getTraversalIp().indexOf(":");
					_port = Integer.parseInt(_vigilDvr.getTraversalIp().substring(colon + 1));
					Log.d("relayPort", "live transformed getPort: "+_port);
				}
			} else {
				Log.d("relayPort", "direct getPort: "+_port);
				if (_vigilDvr.getLivePort() == null){
					_port = Integer.parseInt(_vigilDvr.getPort()) - 8;
				}else{
					_port = Integer.parseInt(_vigilDvr.getLivePort());
				}
				Log.d("relayPort", "getPort: "+_port);
			}
		} catch (NumberFormatException e) {
			//加入HTTP連線模式
			if (!isStopByForce()) {
				// A port that does not parse as a number switches to HTTP mode, unless stopped by
				// force, and returns before any buffer is allocated.
				Message msg = new Message();
				fv._httpHandler.sendMessage(msg);
			}
			return;
		}

		// Starting size only; DecodeThread reallocates once the decoder reports the real size.
		// 800*600*2 = 960000 bytes.
		this._width = 800;
		this._height = 600;
		_mount = new byte[_width * _height * 2];
		this._imageBuf= ByteBuffer.wrap(_mount);

		this._videoBit = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called on a Looper
	 * thread (the UI one for the view updates); a new queue is made each call, but a SocketThread
	 * is started only if none exists.
	 */
	void show264Image() {
		Log.d(TAG, "show264Image() called");
		if (_vigilDvr == null) return;

		// 開始連接
		this._handler = new Handler();
		this._receivedData = new Vector<Vector<Object>>();
		//顯示loading狀態圖示
		if (!_fullSizeLiveView.hasFirstImageShown()) {
			this._handler.post(showProgressBar);
		}
		this._isToRun = true;
		if (this._socketThread == null) {
			this._socketThread = new SocketThread("h");
			this._socketThread.start();
		}
	}
	
	/**
	 * Closing the socket makes blocked reads in SocketThread fail. When no DecodeThread exists
	 * this clears the references itself; otherwise the DecodeThread clears them as it exits.
	 */
	void stopThread() {
		Log.d(TAG, "stopThread() called");
		this._isToRun = false;

		try {
			if(_socket != null){
				_socket.close();
				_socket = null;
			}
			if (_isUDPTraversal)
				NATTraversalIF.CloseUDPTraversal();
			if(_imageBuf!=null){
				_imageBuf.clear();
				_imageBuf.rewind();
				_imageBuf = null;
			}
			if(_decodeThread == null) {
				_vigilDvr = null;
				_camera = null;
				_mount = null;
				_socketThread = null;
			}
			// Each requested restart counts; under UDP the fifth switches to TCP before
			// _h264Handler is signalled.
			if (_isToRestart && !isStopByForce()) {
				++_restartCount;
				_isToRestart = false;
				if (_isUDPTraversal && _restartCount >= 5) {
					_isH264 = true;
					_restartCount = 0;
					_isUDPTraversal = false;
				}

				_fullSizeLiveView._h264Handler.sendEmptyMessage(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While running, the restart is left to stopThread via _isToRestart; once stopped,
	 * _h264Handler is signalled directly.
	 */
	void requestRestart() {
		Log.d(TAG, "requestRestart() called");
		if (_isToRun) {
			_isToRestart = true;
		} else {
			_isToRestart = false;
			_fullSizeLiveView._h264Handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Matches the 40-byte frame header against tags at offset 16 and, as a side effect, sets the
	 * key-frame tag and codec type; null or unknown headers give "". MJPG reuses the MPEG4 tag and
	 * type 4.
	 */
	private String checkFrame(byte[] buf) {
		if (buf == null) return "";
		if (SimpleSocket.isJPEG(buf, 16)) return "JPEG";
		if (SimpleSocket.compareFrameType(buf, "IPP", 16)) {
			_iFrameName = "IPPK";
			_type = 264;
			return "H.264";
		}
		if (SimpleSocket.compareFrameType(buf, "264", 16)) {
			_iFrameName = "264K";
			_type = 264;
			return "H.264";
		}
		if (SimpleSocket.compareFrameType(buf, "265", 16)) {
			_iFrameName = "265K";
			_type = 265;
			return "H.265";
		}
		if (SimpleSocket.compareFrameType(buf, "MP4", 16)) {
			_iFrameName = "MP4K";
			_type = 4;
			return "MPEG4";
		}
		if (SimpleSocket.compareFrameType(buf, "MJP", 16)) {
			_iFrameName = "MP4K";
			_type = 4;
			return "MJPG";
		}
		return "";
	}

	/**
	 * Sticky: _isStopByForce is only ever set true, so this instance will not stream again.
	 */
	public void stopThreadByForce() {
		Log.d(TAG, "stopThreadByForce() called");
		_isStopByForce = true;
		if (_isUDPTraversal) NATTraversalIF.CloseUDPTraversal();
	}

	/**
	 * Also counts as stopped whenever either playback activity is on top, so live decoding yields
	 * to playback.
	 */
	private boolean isStopByForce() {
		boolean isTopActiveClassPlayback = ActivityUtils.getTopActivity() instanceof LibraryPlaybackActivity;
		boolean isTopActiveClassPlaybackForSv = ActivityUtils.getTopActivity() instanceof LibraryPlaybackActivityForServerPush;
		return _isStopByForce || isTopActiveClassPlayback || isTopActiveClassPlaybackForSv;
	}

	/**
	 * run is overridden, so no Looper is prepared; the thread just loops until the stream stops.
	 */
	private class DecodeThread extends HandlerThread {
		private String _sizeString = "";
		
		DecodeThread(String name) {
			super(name);
		}
		
		@Override
		public void run() {
			try {
				while(_isToRun && !isStopByForce()) {
					// Each iteration holds SimpleSocket.lock, which the thumbnail code also uses,
					// so only one of them uses the FFmpeg decoder at a time; notifyAll before
					// every exit from the block wakes threads waiting on it.
					synchronized (SimpleSocket.lock) {
						// If the thumbnail code used the decoder, release it so the init loop
						// below sets it up again with this stream's size and codec.
						if(GetThumbnailThread._isHasGetThumbnail){
							if(Settings.FFmpegInitValue == 0){
								Settings.FFmpegInitValue = FfmpegIF.DecodeRelease();
							}
							GetThumbnailThread._isHasGetThumbnail = false;
						}
						
						// With the transport gone, release the decoder and end the thread.
						if (_isUDPTraversal) {
							if (isStopByForce() || NATTraversalIF.IsConnected() != 1) {
								if(_imageBuf!=null){
									_imageBuf.rewind();
									_imageBuf.clear();
								}
								
								Settings.FFmpegInitValue = FfmpegIF.DecodeRelease();
								SimpleSocket.lock.notifyAll();
								return;
							}
						} else {
							if (isStopByForce() || _socket == null) {
								if(_imageBuf!=null){
									_imageBuf.rewind();
									_imageBuf.clear();
								}

								Settings.FFmpegInitValue = FfmpegIF.DecodeRelease();
								SimpleSocket.lock.notifyAll();
								return;
							}
						}
						// An empty queue repeats the loop at once; nothing waits for data.
						if (!isStopByForce() && _receivedData.isEmpty()) {
							SimpleSocket.lock.notifyAll();
							continue;
						}
						// On a backlog of more than 5 frames, look from the newest back to index 1
						// for a key-frame header and drop all frames before it. E.g. 8 frames with
						// the key at index 6: remove 6, leaving 2. With no key frame found,
						// nothing is dropped.
						if (_receivedData.size() > 5) {
							for (int j = _receivedData.size() - 1; j > 0; --j) {
								if (SimpleSocket.compareFrameType((byte[]) _receivedData.get(j).get(2), _iFrameName, 16)) {
									for (int i = 0; i < j; ++i) _receivedData.remove(0);
									break;
								}
							}
						}
						// FFmpegInitValue 0 means initialized; init is retried, releasing after
						// each failure, until it returns 0.
						while(Settings.FFmpegInitValue != 0){
							Settings.FFmpegInitValue = FfmpegIF.DecodeInit(_width, _height, _type);
							if(Settings.FFmpegInitValue != 0){
								Settings.FFmpegInitValue= FfmpegIF.DecodeRelease();
							}
						}
						
						if (!isStopByForce() && _receivedData.isEmpty()) {
							SimpleSocket.lock.notifyAll();
							continue;
						}
						byte[] tmpBuf = (byte[])_receivedData.get(0).get(0);
						_kbps = (String) _receivedData.get(0).get(1);
						_fps = (Long) _receivedData.get(0).get(4);
						_vFps.add(_fps);
						boolean isI = true;
						byte[] type = null;
						// For H.265 only key frames update the screen; other codecs show every
						// frame.
						if (_type == 265) {
							type = (byte[])_receivedData.get(0).get(2);
							isI = SimpleSocket.compareFrameType(type, "265K", 16);
						}
						_thisTime = (String)_receivedData.get(0).get(3);
						int recvLen = tmpBuf.length;

						if (!_isToRun) {
							SimpleSocket.lock.notifyAll();
							break;
						}
						
						// Pixels go into _mount; the result holds "width,height" when a picture
						// was decoded.
						String res = FfmpegIF.Decoding(tmpBuf, recvLen, _mount, _width, _height);
						_restartCount = 0;
						//check if size change (from cif to d1, etc...)
						if (_isToRun && !res.equals(_sizeString) && res.contains(",")) {
							_sizeString = res;
							String[] sizeArr = _sizeString.split(",");
							_width = Integer.parseInt(sizeArr[0]);
							_height = Integer.parseInt(sizeArr[1]);
							_height = SimpleSocket.getRealHeight(_width, _height);
							_mount = new byte[_width*_height*2];
							if (_videoBit != null && !_videoBit.isRecycled()) _videoBit = null;
							_videoBit = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
							_imageBuf= ByteBuffer.wrap(_mount);	
							res = FfmpegIF.Decoding(tmpBuf, recvLen, _mount, _width, _height);

							_isToFitUI = true;
						}
						
						if (!_isToRun) {
							SimpleSocket.lock.notifyAll();
                        	break;
                        }
						// Only post when a picture was produced.
						if (!isStopByForce() && res.contains(",") && isI) _handler.post(mUpdateUI);
						if (!_receivedData.isEmpty()) _receivedData.remove(0);
						SimpleSocket.lock.notifyAll();
					}
					// Outside the lock, wait while the thumbnail code decodes, marking the decoder
					// for re-init.
					while(GetThumbnailThread.isDecoding()){
						Settings.FFmpegInitValue = 1;
					}
				}
				Settings.FFmpegInitValue = 1;
			} catch (Exception e) {
				e.printStackTrace();
				requestRestart();
				Settings.FFmpegInitValue = 1;
				_decodeThread = null;
				return;
			}
			
			// On normal exit clear shared state; clearing _socketThread lets show264Image start a
			// new session.
			if(_receivedData != null) {
				_receivedData.removeAllElements();
			}
			_receivedData = null;
			_decodeThread = null;
			_handler = null;
			_vigilDvr = null;
			_camera = null;
			_mount = null;
			_socketThread = null;
		}
	}
	
	private class SocketThread extends HandlerThread {
		private DataOutputStream _out = null;	//寫入到 remote vigil dvr 的指令
		private InputStream      _in  = null;	//從 remote vigil dvr 接收的資料
		
		SocketThread(String name) {
			super(name);
			Log.d(TAG, "SocketThread() called with: name = [" + name + "]");
		}
		
		/**
		 * Builds the request from camera number and stream choice. UDP sends it through
		 * udpTraversal and leaves _in/_out null; TCP opens both streams on _socket and runs
		 * traversalVideo. Any exception returns false, which run treats as a restart.
		 */
		private boolean sendRequest() {
			Log.d(TAG, "sendRequest() called");
			try {
				byte[] request = SimpleSocket.getRequestBuffer(_cameraNum, _isSubStream, _isRapid);
				
				if (_isUDPTraversal) {
					return SimpleSocket.udpTraversal(request);
				}else{
					this._out = new DataOutputStream(_socket.getOutputStream());
				    this._in = _socket.getInputStream();
				    return SimpleSocket.traversalVideo(_in, _out, _vigilDvr, request, true);
				}
				
			} catch (Exception e) {
				return false;
			}
		}
		
		/**
		 * Forced stop just stops. Otherwise: H.264 with fewer than 5 restarts restarts; UDP with 5
		 * or more closes UDP and restarts over TCP with the count reset; anything else switches to
		 * HTTP. Every branch ends in stopThread, which counts and signals the restart.
		 */
		private void restart() {
			Log.d(TAG, "SocketThread -> restart() called");
			if (isStopByForce()) {
				stopThread();
				return;
			}
			if (_isH264 && _restartCount < 5) {
				_isToRestart = true;
			} else if (_isUDPTraversal && _restartCount >= 5) {
				NATTraversalIF.CloseUDPTraversal();
				
				_isH264 = true;
				_restartCount = 0;
				_isToRestart = true;
			    _isUDPTraversal = false;
			} else {
				_restartCount = 0;
				_isToRestart = false;
				_fullSizeLiveView._httpHandler.sendEmptyMessage(0);
			}
			stopThread();
		}
		
		public void run() {
			Log.d(TAG, "run() called");
			byte[] buffer = null;
			String fpsString;
			Calendar tmpStartCal;
			long tmpFpsCalc = 0, interval;
			Long lastReceivedTime = System.currentTimeMillis();

			try {
				// TCP connects with 30 s timeouts for both connect and reads.
				if (_isUDPTraversal) {
					NATTraversalIF.UDPTraversal(_vigilDvr.getTraversalIp(), _port);
				} else {
					_socket = new Socket();
					_socket.setSoTimeout(30000);
					_socket.connect(new InetSocketAddress(_host, _port), 30000);
				}
			}
			//網路異常
			catch (final ConnectException e) {
				_isH264 = false;
				_isToRestart = false;
				if (!isStopByForce()) _fullSizeLiveView._httpHandler.sendEmptyMessage(0);
				stopThread();
				return;
			}
			//連線Timeout
			catch (final SocketTimeoutException e) {
				// Unlike the other connect errors, a timeout signals HTTP mode even when stopped
				// by force.
				try {
					_isH264 = false;
					_isToRestart = false;
					_fullSizeLiveView._httpHandler.sendEmptyMessage(0);
					stopThread();
				} catch (Exception ep) {
					restart();
				}
				return;
			}catch (final SocketException e) {
				_isH264 = false;
				_isToRestart = false;
				if (!isStopByForce()) _fullSizeLiveView._httpHandler.sendEmptyMessage(0);
				stopThread();
				return;
			}catch (final Exception e) {
				try {
					_isH264 = false;
					_isToRestart = false;
					if (!isStopByForce()) _fullSizeLiveView._httpHandler.sendEmptyMessage(0);
					stopThread();
				} catch (Exception ep) {
					restart();
				}
				return;
			}

			try {
				if (_isUDPTraversal) {
					if (isStopByForce() || NATTraversalIF.IsConnected() != 1) {
						_isToRestart = isStopByForce() ? false : true;
						stopThread();
						return;
					}
				} else {
					if (isStopByForce() || !_socket.isConnected()) {
						_isToRestart = isStopByForce() ? false : true;
						stopThread();
						return;
					}
				}
				if (isStopByForce() || !sendRequest()) {
					_isToRestart = isStopByForce() ? false : true;
					stopThread();
					return;
				}
				//UDP Traversal
				if (_isUDPTraversal) {
					// UDP only goes on when this call returns 72; any other value restarts.
					int tmp = NATTraversalIF.SetContinueTransferFlag();
					if (tmp != 72) {
						_isToRestart = isStopByForce() ? false : true;
						stopThread();
						return;
					}
				}
				tmpStartCal = Calendar.getInstance();
				fpsString = "";
				byte[] type = null;
				
				// Each packet is "SYNC", then a 40-byte group header starting with the total size,
				// then frames, each a 40-byte header plus its payload.
				while(true) {
					// Auto-disconnect closes the transport and leaves the loop without a restart.
					if (isStopByForce() || _app._isAutoDisconnected) {
						if (_isUDPTraversal)
							NATTraversalIF.CloseUDPTraversal();
						else{
							_socket.close();
							_socket = null;
						}
						break;
					}

					if (_isUDPTraversal) {
						if (isStopByForce() || NATTraversalIF.IsConnected() != 1) {
							_isToRestart = isStopByForce() ? false : true;
							stopThread();
							return;
						}
					} else {
						if (isStopByForce() || _socket.isClosed() || !_socket.isConnected()) {
							_isToRestart = isStopByForce() ? false : true;
							stopThread();
							return;
						}
					}
					
					//read 4 bytes to confirm that the connection is on sync
					buffer = SimpleSocket.receiveDataFromDvr(_in, _out, 4, true);
					Log.d(TAG, "run: buffer = "+buffer.length);
					// NOSN or NOST in place of SYNC switches to HTTP mode with no restart.
					if (buffer!=null && (SimpleSocket.compareCharString(buffer,"NOSN") || SimpleSocket.compareCharString(buffer,"NOST"))) {
						_isH264 = false;
						_isToRestart = false;
						_fullSizeLiveView._httpHandler.sendEmptyMessage(0);
						stopThread();
						return;
					}

					// Any other out-of-sync reply restarts the session.
					if (isStopByForce() || buffer == null || !SimpleSocket.compareCharString(buffer, "SYNC")) {
						restart();
						return;
					}
					
					buffer = SimpleSocket.receiveDataFromDvr(_in, _out, 40, true);
					if (isStopByForce() || buffer == null) {
						restart();
						return;
					}
					
					int totalImageSize = SimpleSocket.getImageValue(buffer, 0);
					if (isStopByForce() || totalImageSize < 0) {
						restart();
						return;
					}
					int index = 0;
					// index sums payload sizes only, so frames are read while the total exceeds
					// them by more than 40; a payload that would pass the total restarts.
					while (!isStopByForce()&&(totalImageSize - index) > 40) {
						type = SimpleSocket.receiveDataFromDvr(_in, _out, 40, true);
						_encodeType = checkFrame(type);
						if (isStopByForce()) {
							restart();
							return;
						}
						// JPEG or an unknown header means this path cannot decode the stream, so
						// it switches to HTTP.
						if (_encodeType.isEmpty() || _encodeType.equals("JPEG")) {
							if (_isUDPTraversal)
								NATTraversalIF.CloseUDPTraversal();
							else{
								_socket.close();
								_socket = null;
							}
							_isH264 = false;
							_isToRestart = false;
							_fullSizeLiveView._httpHandler.sendEmptyMessage(0);
							stopThread();
							return;
						} 
						else if (_encodeType.equals("MJPG")) {
							if (_isUDPTraversal)
								NATTraversalIF.CloseUDPTraversal();
							else{
								_socket.close();
								_socket = null;
							}
							_isH264 = false;
							_isToRestart = false;
							_fullSizeLiveView._httpHandler.sendEmptyMessage(0);
							stopThread();
							return;
						}
						
						int imageSize = SimpleSocket.getImageSize(type);
						index += imageSize;
						if (isStopByForce() || (totalImageSize - index) < 0) {
							restart();
							return;
						}
						if (!isStopByForce()) {
							
							if (imageSize > 0) {
								byte[] data = SimpleSocket.receiveDataFromDvr(_in, _out, imageSize, true);
								Log.d(TAG, "run: data = "+data.length);

								Calendar tmpEndCal = Calendar.getInstance();
								// Bitrate over a window of at least 1 s: 250000 bytes in 1000 ms
								// gives 250000*8/1000 = 2000 kbps.
								interval = _app.getInterval(tmpStartCal, tmpEndCal);
								tmpFpsCalc += imageSize;
								
								if(interval >= 1000) {
				                	fpsString = "  "+((tmpFpsCalc*8l)/interval)+"kbps";
				                	tmpStartCal = Calendar.getInstance();
				                	tmpFpsCalc = 0;
				                }
								if (!isStopByForce() && _receivedData!=null) {
						    		Vector<Object> obj = new Vector<Object>();

									long fetchTime = System.currentTimeMillis();
						    		// Timestamp comes from the value at offset 12 of the group
						    		// header.
						    		String t = SimpleSocket.getTimeStamp(SimpleSocket.byteToDouble(buffer, 12));
									obj.add(data);								//[0]
									obj.add(fpsString); 						//[1]
									obj.add(type);								//[2]
									obj.add(t);     							//[3]
									obj.add(fetchTime - lastReceivedTime);		//[4]
									lastReceivedTime = System.currentTimeMillis();
				    				_receivedData.add(obj);
				    				// The first queued frame starts the decoder thread, and it is
				    				// started again after it exits.
				    				if (_decodeThread == null) {
				    					_decodeThread = new DecodeThread("b");
				    					_decodeThread.start();
				    				}
				    				// A nonzero byte 32 in the group header means 396 more bytes
				    				// follow, which are read and dropped.
				    				if (buffer!=null && buffer[32] != 0) {
										if (_isUDPTraversal)
											SimpleSocket.receiveDataFromDvr(_in, _out, 396, true);
										else
											_in.skip(396);

									}
								} else {
									// The queue is gone once the decoder thread has exited, so
									// stop without a restart.
									_isToRestart = false;
									stopThread();
									return;
								}
								buffer = null;
							} else {
								restart();
								return;
							}
						} else {
							restart();
							return;
						}
					}
			        if (_app._isAutoDisconnected)
			        	{
			        	break;
			        }
					if (_isToRun == false || isStopByForce()) break;
				}
				if (_isUDPTraversal){
					NATTraversalIF.CloseUDPTraversal();
				}
				else
					_out.close();
			} 
			//網路異常
			catch (final ConnectException e) {
				_isH264 = false;
				_isToRestart = false;
				if (!isStopByForce()) _fullSizeLiveView._httpHandler.sendEmptyMessage(0);
				stopThread();
				return;
			}
			catch (final SocketException e) {
				_isH264 = false;
				_isToRestart = false;
				_fullSizeLiveView._httpHandler.sendEmptyMessage(0);
				stopThread();
				return;
			} catch (Exception e) {
				restart();
				return;
			}

			try {
				if (_isUDPTraversal){
					NATTraversalIF.CloseUDPTraversal();
				}
				else {
					if(_socket != null){
						_socket.close();
						_socket = null;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			_isToRun = false;
		}
	}
	
	/**
	 * Runs on the Looper thread of _handler; a transport already gone drops the bitmap and skips
	 * drawing.
	 */
	private final Runnable mUpdateUI = new Runnable() {
        public synchronized void run() {
			_isH264 = true;		//停止連接 HTTP

			if(_isUDPTraversal){
				if (NATTraversalIF.IsConnected() != 1 && _imageBuf!=null) {
					_imageBuf.rewind();
					_imageBuf.clear();
					_videoBit = null;
					return;
				}
			}else{
				if (_socket==null && _imageBuf!=null) {
					_imageBuf.rewind();
					_imageBuf.clear();
					_videoBit = null;
					return;
				}
			}

			if (_videoBit == null ||_imageBuf == null || _fullSizeLiveView==null || _camera==null) return;

        	if (_isToRun) {
        		_videoBit.copyPixelsFromBuffer(_imageBuf);
	        	if (_app==null || _videoBit==null || _imageBuf==null || _fullSizeLiveView==null || _camera==null) return;

				// Keeps about the last 30 intervals. An average of 40 ms gives 1000/40 = 25 FPS;
				// results are clamped to 1..30, so an average over 1000 ms shows 1.
				if (_vFps.size() > 30) _vFps.remove(0);
				int size = _vFps.size();
				long totalFps = 0;
				for (int i = 0; i < size; ++i) {
					totalFps += _vFps.get(i);
				}
				if (size != 0)
					_fps = totalFps/size;

				if (_fps != 0) _fps = 1000/_fps;
				if (_fps == 0) _fps = 1;
				if (_fps > 30) _fps = 30;
				String fps = _fps+"FPS ";
				_fullSizeLiveView.setTimeText(_thisTime+"   ( "+fps+_kbps+" )");

	        	_fullSizeLiveView.countH264Frame();
	        	_fullSizeLiveView.showProgressBar(false);
	        	_fullSizeLiveView.setShowImage(false);
				_fullSizeLiveView.setSdHdButtonEnable();

        		// After a size change, install the new bitmap, caption it with size and codec, and
        		// set the traversal icons.
        		if (_isToFitUI) {
					if (_camera != null) {
						_fullSizeLiveView.setImageBitmap(_videoBit);

						String name = _camera.getName();
						String newName = name + " ("+_width+" X "+_height+") ";
						_fullSizeLiveView.setCameraNameText(newName + "  " + _encodeType);

						_fullSizeLiveView.setGrayBackground();
						_fullSizeLiveView.resetLayout();
						_isToFitUI = false;

						if (_isTraversal) {
							_fullSizeLiveView.setSafeIconVisibility(View.VISIBLE);
							if (_isUDPTraversal)
								_fullSizeLiveView.setTraversalIconVisibility(View.VISIBLE);
							else
								_fullSizeLiveView.setTraversalIconVisibility(View.GONE);
						} else {
							_fullSizeLiveView.setSafeIconVisibility(View.GONE);
						}
					}
        		} else {
        			_fullSizeLiveView.setImageBitmapOnly(_videoBit);
        		}
        	}
	        	// Rewind so the next copyPixelsFromBuffer starts at the first pixel.
	        	if (_imageBuf!=null) {
        			_imageBuf.rewind();
        			_imageBuf.clear();
	        	}
        		if (!_isToRun && _videoBit!=null) {
        			_videoBit = null;
        		}
        		
        }
    };

}
