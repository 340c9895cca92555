/*
 * Fetches playback frames from a DVR over HTTP and passes them to two UI handlers. run builds a
 * playback URL from the camera's DVR address, the session, frame, step and quality. In raw mode it
 * reads framed parts, each with a 40-byte header and a 30-byte timestamp, and queues them in
 * _receivedData for a DecodeThread, which decodes them through FfmpegIF and posts bitmaps to the
 * H.264 handler. Otherwise it decodes JPEG images itself and posts them to the JPEG handler.
 * _commandId works as a generation counter: raising it above _cId makes older requests and
 * decoders stop. getNext moves _frame by _step and calls run again after a failure or a JPEG
 * fallback.
 */
package com.evvavio.library.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.evvavio.library.R;
import com.evvavio.library.common.HttpRequest;
import com.evvavio.library.common.LibraryApp;
import com.evvavio.library.common.MLog;
import com.evvavio.library.common.SimpleSocket;
import com.evvavio.library.push.GetThumbnailThread;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.socket.FfmpegIF;
import com.evvavio.library.structure.Camera;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

class GetPlaybackImagesThread extends HandlerThread {
	
	private final LibraryApp			_app;
	private final Camera				_camera;
	/**
	 * Set by setValue and sent as the session parameter of every request.
	 */
	private int							_session;
	/**
	 * 1-based frame index; getNext clamps it to 1.._total, and the decoder overwrites it with the
	 * frame number read from each decoded timestamp.
	 */
	private int							_frame;
	private int							_total;
	/**
	 * Generation of the current request; run returns at once while it is below _commandId.
	 */
	private int                         _cId;
	private boolean                     _isStop = false;
	private boolean						_isCompleted = false;
	private int                         _width=0;
	private int                         _height=0;
	private String						_raw = "&raw=1";
	private String						_encodeType = "JPEG";
	private String 						_sizeString = "";
	private boolean						_isChanged = false;
	/**
	 * -1 asks for a single frame with cmd=getImage and &andTime=1; any other value asks for
	 * cmd=getImages with &step=<value>.
	 */
	private int							_step;
	private DecodeThread				_decodeThread = null;
	private int                         _commandId = 0;
	/**
	 * Queue from the reader to the decoder; each entry holds the frame bytes, "kbps", the 40-byte
	 * header, the timestamp and the int at header offset 24.
	 */
	private Vector<Vector<Object>>		_receivedData = null;
	private final StringBuffer 			sb_header;
	private final StringBuffer 			sb_length;
	/**
	 * When set, the request uses cmd=getFrame&time=<value> in place of getImage or getImages.
	 */
	private String						_frameTime;
	private final Handler				_handlerForShowJPEG;
	private final Handler       		_handlerForShowH264;
	private boolean						_isToRun = true;
	/**
	 * Codec code passed to DecodeInit: 264, 265 or 4, as set by checkFrame.
	 */
	private int                         _type = 264;
	final static int  defaultTimeInterval = 300;        //the default time interval
	private boolean                     _isHasReadTimeForAnyTime = false;
	/**
	 * Decoder output buffer of width*height*2 bytes, which is 2 bytes per pixel as in RGB_565.
	 */
	private byte[]                      _mount;
	/**
	 * Created once, then posted again with every decoded frame together with _imageBuf, which
	 * wraps _mount.
	 */
	private  Bitmap         _videoBit;
	private ByteBuffer 		_imageBuf;

	private String TAG = "Video_Method_Name";

	GetPlaybackImagesThread(LibraryApp app, Camera camera, String sizeString, int frame, int cId,
			Handler handlerForShowJPEG, Handler handlerForShowH264)
	{
		super("getImage");
		MLog.e(TAG, "GetPlaybackImagesThread() called with: app = [" + app + "], camera = [" + camera + "], sizeString = [" + sizeString + "], frame = [" + frame + "], cId = [" + cId + "], handlerForShowJPEG = [" + handlerForShowJPEG + "], handlerForShowH264 = [" + handlerForShowH264 + "]");
		_app = app;
		_camera = camera;
		_frame = frame;
		_cId = cId;
		_handlerForShowJPEG = handlerForShowJPEG;
		_handlerForShowH264 = handlerForShowH264;
		sb_header = new StringBuffer();
		sb_length = new StringBuffer();

		// sizeString has the form "w,h"; for example "640,480" gives width 640 and height 480. An
		// empty string gives 800x600. The height is then adjusted by getRealHeight before _mount
		// is sized.
		_sizeString = sizeString;
		if (_sizeString.isEmpty()) {
			_width = 800;
			_height = 600;
		}else {
			String[] sizeStrings = _sizeString.split(",");
			_width = Integer.parseInt(sizeStrings[0]);
			_height = Integer.parseInt(sizeStrings[1]);
		}
		_height = SimpleSocket.getRealHeight(_width,_height);
		_mount = new byte[_width * _height * 2];

	}

    GetPlaybackImagesThread(LibraryApp app, Camera camera, String frameTime, int cId,
			Handler handlerForShowJPEG, Handler handlerForShowH264)
	{
		// Time-based fetch: starts at frame 1 with the default size, and run switches the command
		// to getFrame.
		this(app, camera, "", 1, cId, handlerForShowJPEG, handlerForShowH264);
		_frameTime = frameTime;
	}
	
	int getStep()
	{
		MLog.d(TAG, "getStep() called _step = " + _step);
		return _step;
	}

	void setStep(int step)
	{
		// Setting the same step again does nothing. Any new step other than 1 raises _commandId,
		// so older runs and decoders see a newer generation; _cId is then moved up, so the next
		// run proceeds. Example: _commandId 3, setStep(2) gives _commandId 4 and _cId 4.
		if(_step == step)
			return;

		if(step != 1)
			_commandId++;
		_step = step;
		_cId = _commandId;
	}

	void setIsStop(boolean isStop) {
		_isStop = isStop;
	}

	public boolean isStop() {
		return _isStop;
	}

	public void setValue(int session, int total, boolean isStop, String decodeType){
		_session = session;
		_total = total;
		_isStop = isStop;
		_encodeType = decodeType;
	}
	
	private void getNext()
	{
		MLog.e(TAG, "GetPlaybackImagesThread getNext()");
		// At a boundary in the direction of travel it returns without fetching. Example: _frame 5,
		// _step 2, _total 6 gives 7, which is clamped to 6 and marks the run completed. With _step
		// -1 the same frame is fetched again. The fetch is a direct call to run on the current
		// thread.
		int frame = _frame;
		if(frame == 1 && _step < 0)
			return;
		if(frame == _total && _step > 0)
			return;
		if(_step != -1)
			frame = frame+_step;
		if(frame<1)
			frame = 1;
		if(frame>_total)
			frame = _total;
		_frame = frame;
		if(frame==1 || frame==_total)
			_isCompleted = true;
		run();
	}

	/**
	 * Sets _raw to "&raw=1" in HD mode and clears it otherwise, which sends the response down
	 * run's JPEG branch. The returned string adds a resolution that depends on whether the screen
	 * is a pad.
	 */
	private String checkHdOrSd(Camera camera , String sizeString){
		String quality="";
		if(PlaybackView.isHD()){
			quality = "";
			_raw = "&raw=1";
		}else{
			quality = "";
			_raw = "";
			if(_app.getScreenUtils().isPad()){
				quality="&resolution=4CIF";
			}else{
				quality="&resolution=QCIF";
			}
		}
		sizeString += quality;
		return sizeString;
	}

	public void  run()
	{
		MLog.e(TAG, "GetPlaybackImagesThread _cId= " + _cId + " _commandId= " + _commandId);

		// A request from an older generation is dropped.
		if(_cId < _commandId)
			return;
		String cmdVar = "getImage";
		String timeVar = "";
		String andTimeVar = "";

		// Example for a stepped request:
		// ip:port/playback?cmd=getImages&session=7&quality=Q&frame=5&raw=1&step=2.
		if(_step == -1){
			 andTimeVar = "&andTime=1";
		}else{
			cmdVar = "getImages";
			timeVar = "&step="+_step;
		}

		// Only the command part is replaced; the andTime or step suffix is still appended below.
		if(_frameTime != null)
			cmdVar = "getFrame&time="+_frameTime;

		String urlString = _camera.getDvr().getIP()+":"+_camera.getDvr().getPort()+"/playback?cmd="+cmdVar;
		urlString = urlString+"&session="+_session+"&quality="+Settings.getInstance().getImageQuality();
		if(_camera.getDvr().getDstMac()!=null && (!_camera.getDvr().getDstMac().isEmpty()) && _camera.getDvr().getDstPort()!=null && (!_camera.getDvr().getDstPort().isEmpty())){
			// The destination MAC and port are added only when both are non-null and non-empty.
			urlString+="&dstmac="+_camera.getDvr().getDstMac()+"&dstport="+_camera.getDvr().getDstPort();
		}
		urlString+="&frame="+_frame;
		// only the _raw side effect is used here
		checkHdOrSd(_camera , urlString);
		urlString += _raw;
		urlString += andTimeVar;
		urlString += timeVar;
		urlString = urlString.replaceAll(" ", "%20");
		HttpRequest request = new HttpRequest(_camera.getDvr());

		MLog.e(TAG, "GetPlaybackImagesThread run() called url = " + urlString);
		// The result holds an error code at index 0, the body InputStream at index 1 and a Long
		// content length at index 2.
		Vector<Object> content = request.getInputStream(urlString, 30000);
		if(_isStop){
			request.stopHttp();
			return;
		}
		// Any error raises the generation and then, after 100 ms, adopts it as _cId. Timeouts and
		// add-DVR failures are reported to the H.264 handler; any other error moves on to the next
		// frame.
		int error = (Integer)content.get(0);
		if(error!=0){
			_commandId++;
			try {
				Thread.sleep(100);
			} catch (Exception ignored) {}
			_cId = _commandId;
			if(error==R.string.library_messageTimeOut)
			{
				_handlerForShowH264.sendEmptyMessage(R.string.library_messageTimeOut);
				return;
			}else if(error == R.string.library_addDvrFailed){
				_handlerForShowH264.sendEmptyMessage(R.string.library_addDvrFailed);
				return;

			}else {
				request.stopHttp();
				getNext();
				return;
			}
		}
		long contentLength = (Long)content.get(2);
		InputStream inputStream = (InputStream)content.get(1);
		// A body shorter than 100 bytes for a single raw image is treated as having no frame, so
		// the next frame is fetched.
		if(contentLength < 100 && !urlString.contains("getImages") && urlString.contains("&raw=1")){
			_commandId++;
			try {
				Thread.sleep(100);
			} catch (Exception ignored) {}
			_cId = _commandId;
			request.stopHttp();
			getNext();
			return;
		}
		if(_isStop){
			request.stopHttp();
			return;
		}
		byte [] time = new byte[30];
		int readCount =0;
		int tmp = 0;
		String timeStamp = "";
		// Raw mode: _raw is non-empty and is not "&raw=0".
		if(!_raw.isEmpty() && !_raw.equals("&raw=0")){
			_isStop = false;
			_isHasReadTimeForAnyTime = false;
			byte [] socketHeader= new byte[40];
			do{
				try {
					MLog.d(TAG,"GetPlaybackImagesThread->run() called while (!_isStop && !_isCompleted)");
					// In single-frame mode the leading 30-byte time block is read only once per
					// request, tracked by _isHasReadTimeForAnyTime.
					if(_step == -1){
						readCount = 0;
						while(!_isHasReadTimeForAnyTime && readCount >= 0 && readCount < 30 && !_isStop){
							tmp = inputStream.read(time, readCount, 30 - readCount);
							if(tmp <= 0)
								break;
							readCount += tmp;
							if(readCount == 30){
								_isHasReadTimeForAnyTime = true;
							}
						}
						timeStamp = new String(time, "UTF8");
					}
					readCount =0;
					tmp=0;
					// Reads until all 40 header bytes arrive, or the stream ends, or a stop is
					// requested.
					while(readCount >= 0 && readCount < 40 && !_isStop){
						tmp = inputStream.read(socketHeader, readCount, 40 - readCount);
						if(tmp <= 0)
							break;
						readCount += tmp;
					}
					String ImageSeparator = new String(socketHeader, "UTF8");
					MLog.d(TAG,"ImageSeparator = " + ImageSeparator);
					// A separator block replaces a frame. Skip 15 bytes and collect its digits up
					// to the fourth CR/LF byte. Then read its 30-byte timestamp and go back for
					// the next 40-byte header. A stream that ends before the fourth CR/LF stops
					// the reader.
					if(ImageSeparator.contains("ImageSeparator")){
						long skip = 0;
						while(skip >= 0 && skip < 15 && !_isStop){
							long tmpSkip = inputStream.skip(15L - skip);
							if(tmpSkip <= 0)
								break;
							skip += tmpSkip;
						}
						sb_length.setLength(0);
						int cntNewLine = 0;
						int v;
						while(cntNewLine < 4 && !_isStop){
							v = inputStream.read();
							if(v < 0){
								_isStop = true;
							}else if(v == 10 || v == 13){
								cntNewLine++;
							}else if(v > 47 && v < 58){
								sb_length.append((char) v);
							}
						}
						readCount = 0;
						tmp = 0;
						while(readCount >= 0 && readCount < 30 && !_isStop){
							tmp = inputStream.read(time, readCount, 30 - readCount);
							if(tmp <= 0)
								break;
							readCount += tmp;
						}
						timeStamp = new String(time, "UTF8");
						MLog.d(TAG,"timeStamp = "+timeStamp);
						continue;
					}
					else if(new String(socketHeader).startsWith("result:failed,error:Can not find session")){
						_handlerForShowH264.sendEmptyMessage(-9);
						request.stopHttp();
						return;
					}
					// checkFrame reads the codec tag at offset 16. If it is JPEG or unknown and
					// the server type is null or "0", clearing _raw makes the next run take the
					// JPEG branch. Otherwise the same raw request is made for the next frame.
					String tempEncodeType = checkFrame(socketHeader);
					_encodeType = tempEncodeType;
					if(tempEncodeType.equals("JPEG") || tempEncodeType.isEmpty()){
						if(_camera.getDvr().getServerType()==null || _camera.getDvr().getServerType().equals("0")){
							_encodeType = "JPEG";
							_raw = "";
						}
						request.stopHttp();
						getNext();
						return;
					}
				} catch (SocketException e) {
					// A dropped connection skips to the next frame, while a timeout is reported
					// unless a stop was already requested.
					Log.e(TAG,"GetPlaybackImagesThread -> java.net.SocketException e");
                    e.printStackTrace();
                    request.stopHttp();
                    getNext();
                    return;
                } catch (SocketTimeoutException e) {
					Log.e(TAG,"GetPlaybackImagesThread -> SocketTimeoutException");
                    e.printStackTrace();
                    if(!_isStop)
                        _handlerForShowH264.sendEmptyMessage(R.string.library_messageTimeOut);
                    request.stopHttp();
                    return;
				} catch (Exception e) {
					e.printStackTrace();
					request.stopHttp();
					return;
				}
				// The part length comes from the header. A value outside 0..1,000,000 bytes sends
				// 200 and raises the generation so the decoder ends.
				int count = SimpleSocket.getImageSize(socketHeader);
				if(count < 0 || count > 1000000) {
					Log.e(TAG, "GetPlaybackImagesThread -> imageSize < 0 || imageSize > 1000000->sendEmptyMessage(200)");
					_handlerForShowH264.sendEmptyMessage(200);
					_commandId++;
					request.stopHttp();
					return;
				}
				byte [] buf = new byte[count];
				int itemCount = 0;
				// Fills buf to count bytes. If the stream ends first, the reader stops, 200 is
				// sent, and for stepped playback _isToRun ends the decoder's loop.
				while(true){
					try {
						tmp = inputStream.read(buf, itemCount, count-itemCount);
						if(tmp <= 0){
							_commandId++;
							_isStop = true;
							if(_step != -1)
								_isToRun = false;
							Log.e(TAG, "GetPlaybackImagesThread -> sendEmptyMessage(200)");
							_handlerForShowH264.sendEmptyMessage(200);
							break;
						}
						itemCount += tmp;
						if(itemCount == count || _isStop)
							break;
					} catch (SocketException e){
						Log.e(TAG, "GetPlaybackImagesThread -> catch (java.net.SocketException e)");
						e.printStackTrace();
						request.stopHttp();
						getNext();
						return;
					}catch (IOException e) {
						e.printStackTrace();
						// The part is incomplete: it is not queued.
						_isStop = true;
						break;
					}
				}
				if(_isStop){
					request.stopHttp();
					return;
				}
				if(_receivedData == null) {
					Log.e(TAG, "GetPlaybackImagesThread -> _receivedData == null");
					_receivedData = new Vector<>();
				}
				Vector<Object> data = new Vector<>();
				data.add(buf);
				data.add("kbps");
				data.add(socketHeader);
				data.add(timeStamp);
				// This int carries the timing flag and milliseconds that delayPlayback reads.
				data.add(bytesToInt(socketHeader,24));
				_receivedData.add(data);
				// The decoder is bound to the _cId current at this point. It is started again
				// once the one before has ended, e.g. after a failed request's _commandId bump.
				if (_decodeThread == null || !_decodeThread.isAlive()){
					_decodeThread = new DecodeThread(_cId);
					_decodeThread.start();
				}
				// In a full 30-character timestamp, characters 21 onward hold the frame number and
				// characters 0..18 a date and time in yyyy-MM-dd HH:mm:ss form.
				if (timeStamp.length() == 30){
					int frameNumber = Integer.parseInt(timeStamp.substring(21));
					Log.e(TAG, "GetPlaybackImagesThread -> Integer.parseInt(time.substring(21)= " + timeStamp.substring(21));
					// Frame 1 ends reverse playback only when _step is below -2. _total ends it
					// for any positive step, but 365 is sent only when _step is above 1.
					if((frameNumber == 1 && _step < -2)||(frameNumber == _total && _step > 0)){
						_isCompleted = true;
						if(frameNumber == _total && _step > 1){
							Log.e(TAG, "GetPlaybackImagesThread -> run() called frame == _total && _step");
							_handlerForShowH264.sendEmptyMessage(365);
						}
						request.stopHttp();
						return;
					}
					Log.i("timeDifferentt", "_receivedData count is " + _receivedData.size());
					// Back-pressure: while more than 90 parts wait for the decoder, each new part
					// pauses the reader for 500 ms.
					if (_receivedData != null  &&  _receivedData.size() > 90) {
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}while(!_isStop && !_isCompleted);
			// Marks the reader as stopped, so the decoder ends once it has handled the queue.
			_isStop = true;
			request.stopHttp();
		}else{
			MLog.e(TAG, "GetPlaybackImagesThread() called _raw.isEmpty() || _raw.equals(&raw=0)");
			// A single image is read when the command is not getImages or _step is -1. The 30-byte
			// timestamp is read only when _step is -1, and the rest of the stream is decoded as
			// one bitmap. Any failure posts -1.
			if(!urlString.contains("getImages") || _step == -1){
				if(_isStop){
					request.stopHttp();
					return;
				}
				try {
					if(_step == -1){
						readCount = 0;
						while(readCount >= 0 && readCount < 30 && !_isChanged && !_isStop){
							tmp = inputStream.read(time, readCount, 30 - readCount);
							if(tmp <= 0)
								break;
							readCount += tmp;
							MLog.e(TAG, "GetPlaybackImagesThread() called readCount += tmp " + readCount);
						}
						timeStamp = new String(time, "UTF8");
					}
					if(!_isStop){
						Message msg = new Message();
						msg.what = 0;
						Vector<Object> vector = new Vector<>();
						vector.add(BitmapFactory.decodeStream(inputStream));
						vector.add(timeStamp);
						vector.add(_encodeType);
						msg.obj = vector;
						_handlerForShowJPEG.sendMessage(msg);
					}else {
						return;
					}
				}catch (Exception e) {
					_handlerForShowJPEG.sendEmptyMessage(-1);
					e.printStackTrace();
				}finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					_isStop = true;
				}
			}else {
				// Multipart stream: the stream is read one byte at a time until "Content-Length:"
				// appears, and its digits are collected. The first non-digit after them ends the
				// header, and 3 more bytes are skipped. Example: "Content-Length: 5120" followed
				// by a non-digit gives a length of 5120. Finding no length within 25 s posts 10.
				try {
					_isStop = false;
					while (true) {
						sb_header.setLength(0);
						sb_length.setLength(0);
						boolean isStartReadContent = false;
						long readStartTime = System.currentTimeMillis();
						while (!_isChanged) {
							MLog.e(TAG, "GetPlaybackImagesThread() called while (!_isChanged)");
							if(System.currentTimeMillis()-readStartTime>25*1000){
								_handlerForShowJPEG.sendEmptyMessage(10);
								return;
							}
							int i;
							i = inputStream.read();
							sb_header.append((char) i);
							MLog.e(TAG, "sb_header = " + sb_header.toString());
							if(sb_header.toString().contains("Content-Length:")){
								if (i > 47 && i < 58) {
									sb_length.append((char)i);
									isStartReadContent = true;
								}else if(isStartReadContent){
									long skip = 0;
									while (skip >= 0 && skip < 3 &&!_isChanged && !_isStop) {
										long tmpSkip = inputStream.skip(3L - skip);
										if(tmpSkip <= 0)
											break;
										skip += tmpSkip;
									}
									break;
								}
							}
						}
						if(!_isChanged)
						{
							// Then a 30-byte timestamp and length bytes of image are read, with
							// the same 1,000,000-byte bound as in raw mode.
							int length = Integer.parseInt(sb_length.toString());
							if(length < 0 || length > 1000000){
								Log.e(TAG, "GetPlaybackImagesThread -> Content-Length < 0 || Content-Length > 1000000");
								_handlerForShowJPEG.sendEmptyMessage(-1);
								return;
							}
							readCount = 0;
							while (readCount >= 0 && readCount < 30 && !_isChanged && !_isStop) {
									int tmpReadCount = inputStream.read(time,readCount,30 - readCount);
									if(tmpReadCount > 0){
										readCount += tmpReadCount;
									}else {
										break;
									}
							}
							timeStamp = new String(time, "UTF8");
							byte[] buf = new byte[length];
							int n = 0;
							while (n < length && !_isChanged && !_isStop) {
									int tmpLength = inputStream.read(buf, n,length - n);
									if(tmpLength >0){
										n += tmpLength;
									}else{
										break;
									}
							}
							int frameNumber = Integer.parseInt(timeStamp.substring(21));
							Bitmap mBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
							if (mBitmap != null) {
								Message msg1 = new Message();
								msg1.what = 0;
								Vector<Object> vector = new Vector<>();
								vector.add(mBitmap);
								vector.add(timeStamp);
								vector.add(_encodeType);
								msg1.obj = vector;
								_handlerForShowJPEG.sendMessage(msg1);
								// Uses the same end rules as the raw reader, but checks them only
								// when the bitmap decoded.
								if ((frameNumber == 1 && _step < -2) || (frameNumber == _total && _step > 0)) {
									_isStop = true;
									_isCompleted = true;
									break;
								}
							}
						}
						// With _step -1 only one image is read; a disconnect, a change or a stop
						// also ends the loop.
						if(_isStop || _app._isAutoDisconnected || _isChanged || _step==-1){
							_isStop = true;
							break;
						}
					}
				}catch(Exception e){
					_handlerForShowJPEG.sendEmptyMessage(-1);
					e.printStackTrace();
				}finally {
					// _isChanged is cleared, so the next stream is not cut short.
					_isChanged = false;
					if(inputStream != null){
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Tags are checked in this order at offset 16, and each match also sets _type for DecodeInit;
	 * "IPP" and "264" both mean H.264.
	 */
	private String checkFrame(byte[] tmp){
		if(tmp == null)
			return "";
		if(SimpleSocket.isJPEG(tmp,16)){
			return "JPEG";
		}
		if(SimpleSocket.compareFrameType(tmp,"IPP",16)){
			_type = 264;
			return "H.264";
		}
		if(SimpleSocket.compareFrameType(tmp,"264",16)){
			_type = 264;
			return "H.264";
		}
		if(SimpleSocket.compareFrameType(tmp, "265", 16)){
			_type = 265;
			return "H.265";
		}
		if(SimpleSocket.compareFrameType(tmp, "MP4", 16)){
			_type = 4;
			return "MPEG4";
		}
		return "";
	}

	void setIsCompleted(boolean isCompleted){
		_isCompleted = isCompleted;
	}
	public boolean isCompleted(){
		return _isCompleted;
	}
	String getSizeString()
	{
		return _sizeString;
	}
	String getRaw()
	{
		return _raw;
	}

	void setRaw(String raw){
		_raw = raw;
	}

	/**
	 * Little-endian 32-bit read at pos. For example, bytes 10 27 00 00 (hex) give 10000.
	 */
	public int bytesToInt(byte [] buffer,int pos) {
		return buffer[pos] & 0xff | (buffer[pos + 1] & 0xff) << 8 | (buffer[pos + 2] & 0xff) << 16 | (buffer[pos + 3] & 0xff) << 24;
	}

	/**
	 * Consumer of _receivedData. Its _cId is fixed when it is created and hides the outer field,
	 * so a later raise of _commandId makes this decoder quit during stepped playback.
	 */
	private class DecodeThread extends HandlerThread{
		private byte[] _data;
		private int    _cId;
		DecodeThread(int cId){
			super("DecodeThread");
			_cId = cId;
		}
		/**
		 * Set at the start of every pass; delayPlayback subtracts the time passed since then from
		 * the gap between frames.
		 */
		private long beginTime = 0;
		/**
		 * Date and milliseconds of the last timed frame, in yyyy-MM-dd HH:mm:ss.SSS form.
		 */
		private String lastFrameDate = null;

		public synchronized void run(){
			try {
				while(_isToRun){
					synchronized (SimpleSocket.lock) {
						beginTime = System.currentTimeMillis();
						// Once a thumbnail has been fetched, the shared decoder is released so
						// that it is set up again for this stream.
						if(GetThumbnailThread._isHasGetThumbnail){
							if(Settings.FFmpegInitValue == 0){
								Settings.FFmpegInitValue = FfmpegIF.DecodeRelease();
							}
							GetThumbnailThread._isHasGetThumbnail = false;
						}
						if(_isStop && _step != -1) {
							_isToRun = false;
							return;
						}
						// A stale generation releases the decoder when in raw mode and wakes any
						// thread waiting on the lock before it exits.
						if(_step != -1 && (_isStop || _cId < _commandId)){
							if(!_raw.isEmpty()){
								Settings.FFmpegInitValue = FfmpegIF.DecodeRelease();
							}
							SimpleSocket.lock.notifyAll();
							return;
						}
						// Busy-waits for the producer, releasing the lock between passes, until the
						// reader has stopped.
						if(_receivedData.isEmpty()) {
							if(_isStop)
								return;
							continue;
						}
						// A nonzero FFmpegInitValue means the decoder needs to be set up; each
						// failed DecodeInit is followed by a release and another try.
						while ((Settings.FFmpegInitValue != 0)) {
							Settings.FFmpegInitValue = FfmpegIF.DecodeInit(_width,_height,_type);
							if(Settings.FFmpegInitValue != 0)
								Settings.FFmpegInitValue = FfmpegIF.DecodeRelease();
						}

						if(_isStop && _step != -1) {
							_isToRun = false;
							return;
						}
						Vector<Object> vector;
						synchronized (_receivedData) {
							// The entry is only read here; it is removed at the end of the pass
							// after it is handled.
							vector = _receivedData.get(0);
						}
						_data = (byte[])vector.get(0);
						String timeStamp = (String)vector.get(3);
						int time = (int)vector.get(4);
						// Decoding returns "w,h" when it produced a picture. A new size
						// reallocates _mount and decodes the same data again into it.
						String sizeStrng = FfmpegIF.Decoding(_data, _data.length, _mount, _width, _height);
						Message msg = new Message();
						if (sizeStrng.contains(",") && !sizeStrng.equals(_sizeString)){
							_sizeString = sizeStrng;
							String[] str = sizeStrng.split(",");
							_width = Integer.parseInt(str[0]);
							_height = Integer.parseInt(str[1]);
							_height = SimpleSocket.getRealHeight(_width,_height);
							_mount = new byte[_width * _height * 2];
							FfmpegIF.Decoding(_data, _data.length, _mount, _width, _height);
						}
						if(sizeStrng.contains(",")){
							if(_videoBit == null) {
								do {
									_videoBit = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
								}while(_videoBit == null && (!_isStop || _step == -1));
								_imageBuf = ByteBuffer.wrap(_mount);
							}
							msg.what = 0;
							Vector<Object> picture = new Vector<>();
							picture.add(_videoBit);
							picture.add(_imageBuf);
							picture.add(timeStamp);
							picture.add(_encodeType);
							msg.obj = picture;
							String frameString = null;
							if (timeStamp.length() == 30){
								_frame = Integer.parseInt(timeStamp.substring(21));
								frameString = timeStamp.substring(0,19);
							}
							// In single-frame mode only the last queued part is posted: a pending
							// message with what 0 is replaced and sent after 100 ms.
							if(_step == -1){
								if(_receivedData.size() == 1){
									_handlerForShowH264.removeMessages(msg.what);
									_handlerForShowH264.sendMessageDelayed(msg, 100);
									Log.e(TAG, "DecodeThread -> sendEmptyMessage " + msg.what);
								}
							}else {
								delayPlayback(_frame, frameString, time);
								_handlerForShowH264.sendMessage(msg);
							}
						}
						// 300 reports a single frame that gave no picture.
						if(_step == -1 && !sizeStrng.contains(",")){
							Log.e(TAG, "DecodeThread -> sendEmptyMessage(300)");
							_handlerForShowH264.sendEmptyMessage(300);
						}
						if(!_receivedData.isEmpty()) {
							_receivedData.remove(0);
						}
					}
					// After a stop, single-frame mode keeps draining the queue; stepped mode
					// exits.
					if(_isStop){
						if(_step == -1 && !_receivedData.isEmpty()){
							continue;
						}
						return;
					}
					// While a thumbnail is being decoded, FFmpegInitValue is held at 1, which
					// forces a new DecodeInit on the next pass.
					while(GetThumbnailThread.isDecoding() ){
						Settings.FFmpegInitValue = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		/**
		 * Returns end minus begin in milliseconds; stamps 250 ms apart give 250. A stamp that does
		 * not parse gives 0.
		 */
		private int calFrameTimeDifference(String time1, String time2) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			try {
				Date begin = df.parse(time1);
				Date end = df.parse(time2);
				return (int) (end.getTime() - begin.getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
		private void delayPlayback(int frame, String frameTime, int time){
			if(frameTime == null)
				return;
			// Pacing applies only at step 1; any other step resets it, so the next step-1 frame
			// starts a new timeline.
			if(_step != 1){
				beginTime = 0;
				lastFrameDate = null;
				return;
			}
			// only frames flagged in bit 31 carry millisecond timing in the low 16 bits
			int videoFlag = (time >> 31) & 1;
			if(videoFlag != 1)
			    return;
			// Low 16 bits are the milliseconds appended to the 19-character frame time.
			int h264SEI = 0xffff&time;
			// Example: last frame at .200 and this one at .450 gives 250 ms. If 100 ms have passed
			// since beginTime, the thread sleeps 150 ms. Sleeps never exceed 300 ms, and the first
			// timed frame does not wait.
			if(lastFrameDate != null){
				long pastTime = System.currentTimeMillis() - beginTime;
				String txtDis = frameTime+String.format(".%03d", h264SEI);
				int frameTimeDis = calFrameTimeDifference(lastFrameDate,txtDis);
				frameTimeDis = frameTimeDis - (int)pastTime;
				if(frameTimeDis > 0){
					try {
						sleep(frameTimeDis > 300 ? 300 : frameTimeDis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			lastFrameDate = frameTime+String.format(".%03d", h264SEI);
		}
	}
}
