package com.evvavio.vcm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.blankj.utilcode.util.SPUtils;
import com.evvavio.common.DatabaseHelper;
import com.evvavio.library.common.Encryption;
import com.evvavio.library.common.ParseXml;
import com.evvavio.library.common.Utils;
import com.evvavio.library.crs.BalanceModel;
import com.evvavio.library.setting.Settings;
import com.evvavio.library.structure.VCMGroup;
import com.evvavio.library.structure.VigilDvr;
import com.evvavio.vigilclientview2.VigilClientApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

class VCMSocket {

	public static final int Get_VCM_Unknown = 0;
	public static final int Get_Server_List = 1;
	public static final int Get_User_Info = 2;
	public static final int Grt_Balance_List = 3;
	public static final int Grt_VCM_Completed = 4;
	
	private VigilClientApp _app;
	private Handler _handler;
	private VCMGroup _group;
	
	private String _vcmName;
	private String _ip;
	private int _port;
	private String _userName;
	private String _password;

	private String _groupName;
	private boolean _isRefresh;
	private int _vcmIndex;

	private Socket _socket = null;
	private static final String command = "Command";
	private static final char colDelim = (char)0x04;
    private static final char rowDelim = (char)0x05;

	private boolean vcmEncryption = true;
	private int vcmCommand =  VCMSocket.Get_VCM_Unknown;

	private VCMSocket(VigilClientApp app, Handler handler, String vcmName, String ip, int port, String userName, String password, boolean isRefresh, int vcmIndex, VCMGroup vcmGroup, String vcmFolderName) {
		_app = app;
		_handler = handler;
		_group = vcmGroup;
		
		_vcmName = vcmName;
		_ip = ip;
		_port = port;
		_userName = userName;
		_password = password;
		_isRefresh = isRefresh;
		_vcmIndex = vcmIndex;

		_groupName = vcmFolderName;

		vcmEncryption = SPUtils.getInstance().getBoolean(_vcmName , true);
		vcmCommand = VCMSocket.Get_VCM_Unknown;
	}
	
	public VCMSocket(VigilClientApp app, Handler handler, VCMGroup vcmGroup, int vcmIndex) {
		this(app, handler, vcmGroup.getName(), vcmGroup.getIP(), vcmGroup.getPort(), vcmGroup.getUserName(), vcmGroup.getPassword(), true, vcmIndex, vcmGroup, vcmGroup.getVcmGroup());
	}
	
	public VCMSocket(VigilClientApp app, Handler handler, String vcmName, String ip, int port, String userName, String password, String groupName) {
		this(app, handler, vcmName, ip, port, userName, password, false, 0, null, groupName);
	}
	
	void loginVCM() {
		new SocketThread().start();
	}
	
	private class SocketThread extends HandlerThread {
		private DataOutputStream _dos = null;
		private InputStream _is = null;

		private int _readLength = 0;

		SocketThread(){
			super("VCMSocket");
		}

		public void run() {
			try {
				_socket = new Socket(_ip, _port);
				_socket.setSoTimeout(20000);
				
				if (!_socket.isConnected()) {
					_handler.sendEmptyMessage(-3);
					return;
				}
				
				byte[] buffer = getData(true, false);//Authenticate and get the server list from VCM Server
				if (buffer == null) {
					return;
				}

				if(vcmEncryption){
					Log.d("VCMCryption", "decryption 01");
					buffer = VCMCryption.decrypt(buffer, buffer.length);
					Log.d("VCMCryption ", new String(buffer, "UTF-8"));
				}

				Vector<HashMap<String, String>> dvrData = parseData(buffer);

				if (!dvrData.isEmpty() && "CompressedRequest".equals(dvrData.get(0).get(command))) {
					int compressedLength = Integer.parseInt(dvrData.get(0).get("CompressedLength"));
					int unCompressedLength = Integer.parseInt(dvrData.get(0).get("UncompressedLength"));

					if (compressedLength < 0) {
						throw new NumberFormatException(dvrData.get(0).get("CompressedLength"));
					}

					byte[] compressedBuffer = readBytes(compressedLength);

					byte[] t = decompress(compressedBuffer, unCompressedLength);

					if(vcmEncryption){t = VCMCryption.decrypt(t, t.length);}

					_readLength = unCompressedLength;
					dvrData = parseData(t);
				}
				
				_dos.close();
				
				if (dvrData.isEmpty()) {
					_handler.sendEmptyMessage(-32);
					return;
				}
				else {
					if ("InvalidUserNameorPassword".equals(dvrData.get(0).get("ACK"))) {
						_handler.sendEmptyMessage(-100);
						return;
					}
					else if (!"OK".equals(dvrData.get(0).get("ACK"))) {
						_handler.sendEmptyMessage(-24);
						return;
					}
				}
				
				if (_socket != null) {
					_socket.close();
					_socket = null;
				}

				_socket = new Socket(_ip, _port);
				_socket.setSoTimeout(20000);

				if (!_socket.isConnected()) {
					_handler.sendEmptyMessage(-31);
					return;
				}
				String dvrUserName = _userName;
				String dvrPassword = _password;

				if (isUseVCMLogin()) {
					buffer = getData(false, false);	//Get VCM User Name and Password
					if (buffer == null) {
						return;
					}

					if(vcmEncryption){
						Log.d("VCMCryption", "decryption 02");
						buffer = VCMCryption.decrypt(buffer, buffer.length);
					}

					Vector<HashMap<String, String>> userInfo = parseData(buffer);
					if (!userInfo.get(0).get("ACK").equals("OK")) {
						_handler.sendEmptyMessage(-25);
						return;
					}
					if (dvrData.get(0).get("XML") != null) {
						dvrData = ParseXml.getDvrListFromXml(dvrData.get(0).get("XML"));
					}

					// Use a default group key when the server sends none
					boolean isEmpty = true;
					for (int i = 0; i < dvrData.size(); i++) {
						if (dvrData.get(i).get("DVRGroupKey") != null) {
							isEmpty = false;
							break;
						}
					}
					if (isEmpty) {
						for (int i = 0; i < dvrData.size(); i++) {
							dvrData.get(i).put("DVRGroupKey", "Servers\\");
						}
					}
					
					if (dvrData.isEmpty()) {
						_handler.sendEmptyMessage(-32);
						return;
					}
					else {
						dvrUserName = userInfo.get(0).get("DVRUserName");
						dvrPassword = userInfo.get(0).get("DVRPassword");
					}
				}

				Utils.mergeSort(dvrData, 0, dvrData.size() - 1);
				_dos.close();
				
				if (_socket != null) {
					_socket.close();
					_socket = null;
				}
				
				_socket = new Socket(_ip, _port);
				_socket.setSoTimeout(20000);
				
				Vector<BalanceModel> balanceVector = null;
				
				if (_socket.isConnected()) {
					buffer = getData(false, true); //Request Balance Server
					if (buffer != null) {

						if(vcmEncryption){
							Log.d("VCMCryption", "decryption 03");
							buffer = VCMCryption.decrypt(buffer, buffer.length);
						}

						Vector<HashMap<String, String>> lst = parseData(buffer);
						balanceVector = parseBalanceServer(lst);
					} 
					_dos.close();
					
					if (_socket != null) {
						_socket.close();
						_socket = null;
					}
				}

				int vcmIndex = _vcmIndex;
				DatabaseHelper dbHelper = new DatabaseHelper(_app);
				
				if (_isRefresh) {

					if (balanceVector != null && balanceVector.size() != 0) {
						for (BalanceModel model : balanceVector) {
							model.setBalanceVcmIndex(Integer.toString(vcmIndex));
						}
					}

					dbHelper.updateVCMDVRInfo(dvrUserName, dvrPassword,
							new String[] {
									_vcmName,
									_ip,
									_port + "",
									Encryption.Encrypt(_userName),
									Encryption.Encrypt(_password)
									});
					
					if (_group != null) {
						_group.setDvrUserName(dvrUserName);
						_group.setDvrPassword(dvrPassword);
						_group.setBalanceModels(balanceVector);
					}

					if (balanceVector != null && balanceVector.size() != 0) {
						dbHelper.updateBalanceInfo(vcmIndex, balanceVector);
					}
				}
				else {
					VCMGroup group = new VCMGroup();
					group.setName(_vcmName);
					group.setIP(_ip);
					group.setPort(_port);
					group.setUserName(_userName);
					group.setPassword(_password);
					group.setDvrUserName(dvrUserName);
					group.setDvrPassword(dvrPassword);
					group.setVcmGroup(_groupName);

					Settings.getInstance().getVCMGroup().add(group);
					
					dbHelper.addNewVCM();
					Settings.getInstance().getDvrGroup(true).add(new ArrayList<VigilDvr>());
					
					vcmIndex = Settings.getInstance().getDvrGroup(true).size() - 1;
					
					if (balanceVector != null && balanceVector.size() != 0) {
						for (BalanceModel model : balanceVector) {
							model.setBalanceVcmIndex(Integer.toString(vcmIndex));
						}
						group.setBalanceModels(balanceVector);
						dbHelper.addBalanceInfo(vcmIndex, balanceVector);
					}
				}
				
				List<VigilDvr> dvrGroup;

				if (_isRefresh) {
					dvrGroup = new ArrayList<VigilDvr>();
				}
				else {
					dvrGroup = Settings.getInstance().getDvrList(vcmIndex, true);
				}

				int nID = 0;

				Log.d("VCMCryption", "run: dvrData = " + dvrData.size());
				for (int i = 0; i < dvrData.size(); i++) {
					// Stop at the first invalid entry
					if (!isValid(dvrData.get(i))) {
						break;
					}
					
					VigilDvr dvr = new VigilDvr();
					dvr.setDvrName(dvrData.get(i).get("Name"));
					dvr.setGuid(UUID.randomUUID().toString());
					dvr.setIP(dvrData.get(i).get("IP"));
					// isValid requires no port of a Vigil Connect entry
					String port = dvrData.get(i).get("Port");
					if (port != null && !port.isEmpty())
						dvr.setPort((Integer.parseInt(port) + 9) + "");
					dvr.setIsVigilConnect("1".equals(dvrData.get(i).get("UseVigilConnect")));
					dvr.setAlias(dvrData.get(i).get("VigilDvrAliasName"));
					dvr.setVcmPath(dvrData.get(i).get("DVRGroupKey"));
					
					String serial = dvrData.get(i).get("CRSerialNumber");

					if (serial != null) {
						dvr.setSerial(serial);
					}

					String supportCloudRecord = dvrData.get(i).get("SupportCloudRecording");
					if (supportCloudRecord != null) {
						dvr.setCRSupport(supportCloudRecord.equals("1"));
					}

					dvr.setUserName(dvrUserName);
					dvr.setPassword(dvrPassword);
					dvr.setCloudIndex(vcmIndex);
					dvr.setDvrIndex(nID++);
					
					if (_isRefresh) {
						dvrGroup.add(dvr);
					}
					else {
						Settings.getInstance().getDvrList(vcmIndex, true).add(dvr);
					}
				}

				Log.d("VCMCryption", "run: dvrList = " + Settings.getInstance().getDvrList(vcmIndex, true).size());
				Log.d("VCMCryption", "run: dvrGroup = " + dvrGroup.size());
				Message message = new Message();
				message.what = 0;
				message.obj = dvrGroup;
				_handler.sendMessage(message);
			    
			    _dos.close();
			} catch (ConnectException e) {
				_handler.sendEmptyMessage(-7);
				return;
			} catch (SocketException e) {
				_handler.sendEmptyMessage(-8);
				return;
			}
			catch (NumberFormatException e) {
				_handler.sendEmptyMessage(-9);
				return;
			}
			catch (Exception e) {
				_handler.sendEmptyMessage(-10);
				return;
			}
			finally {
				try {
					if (_socket != null) {
						_socket.close();
						_socket = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		boolean isUseVCMLogin() {	// VCM login is used when no DVR group name is given
			return _groupName == null || _groupName.isEmpty();
		}

		private boolean sendRequest(boolean serial, boolean balance) {
			try {
				_dos = new DataOutputStream(_socket.getOutputStream());
				_is = _socket.getInputStream();
				
				byte[] request = getRequestBuffer(serial, this.isUseVCMLogin(), balance);
				_dos.write(request);

				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		// A failed balance request sends no error: the balance servers are optional.
		private byte[] getData(boolean serial, boolean balance) {
			byte[] returnData = null;
			
			if (!sendRequest(serial, balance)) {
				if (!balance)
					_handler.sendEmptyMessage(-4);
				return returnData;
			}
			
			if (_socket.isClosed() || !_socket.isConnected()) {
				if (!balance)
					_handler.sendEmptyMessage(-4);
				return returnData;
			}

			try {
				byte[] header = new byte[14];

				int readOffset = 0;
				int readCount = 0;
				do {
					readCount = _is.read(header, readOffset, 14 - readOffset);
					readOffset += readCount;
				} while (readOffset != 14 && readCount > 0);

				String sLen = new String(header, 0, 14, "UTF-8").replace("[", "").replace("]", "");

				_readLength = Integer.parseInt(sLen);
				if (_readLength < 0) {
					throw new NumberFormatException(sLen);
				}
				byte[] buffer = readBytes(_readLength);

				if (buffer.length != _readLength) {
					if (!balance)
						_handler.sendEmptyMessage(-6);
				}
				else {
					returnData = buffer;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				if (!balance)
					_handler.sendEmptyMessage(-34);
			}
			return returnData;
		}
		
		private byte[] readBytes(int length) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int remaining = length;
			int count;
			while (remaining > 0 && (count = _is.read(chunk, 0, Math.min(chunk.length, remaining))) > 0) {
				out.write(chunk, 0, count);
				remaining -= count;
			}
			return out.toByteArray();
		}

		private Vector<HashMap<String, String>> parseData(byte[] bData) {
			Vector<String> colNames = new Vector<String>();
			Vector<HashMap<String, String>> dvrData = new Vector<HashMap<String, String>>();

			HashMap<String, String> map = null;
			boolean foundRow = false;
			int currentCol = 0;
			int startIndex = 0;

			if(vcmEncryption){_readLength = bData.length;}

			for (int index = 0; index < _readLength; index++) {

				if (bData[index] == '\u0004' || bData[index] == '\u0005') {
					String val = null;
					try {
						val = new String(bData, startIndex, index - startIndex, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					if (foundRow) {
						if (currentCol == 0) {
							map = new HashMap<String, String>();
						}
						map.put(colNames.get(currentCol++), val);
					}
					else {
						colNames.add(val);
					}
					
					if (bData[index] == '\u0005') {
						if (map != null) {
							dvrData.add(map);
						}
						currentCol = 0;
						foundRow = true;
					}
					
					startIndex = index + 1;
				}
			}

			return dvrData;
		}
		
		private Vector<BalanceModel> parseBalanceServer(Vector<HashMap<String, String>> dvrData) {
			if (dvrData == null || dvrData.size() == 0) {
				return null;
			}
			
			Vector<BalanceModel> balanceVector = new Vector<BalanceModel>();
			
			for (HashMap<String, String> map : dvrData) {
				BalanceModel tmpBalanceServer = new BalanceModel();
				String val = map.get("IP");

				if (val != null) {
					tmpBalanceServer.setBalanceIP(val);
					val = map.get("Port");
					if (val != null) {
						tmpBalanceServer.setBalancePort(val);
						balanceVector.add(tmpBalanceServer);
					}
				}
            }
			
			return balanceVector;
		}
	}

	private byte[] getRequestBuffer(boolean serial, boolean useVCMLogin, boolean balance) {
		String line1 = null, line2 = null;

		if (balance) {
			line1 = String.format(Locale.getDefault(), "%s%c%s%c%s%c%s%c", command, colDelim, "Operation", colDelim, "Username", colDelim, "Password", rowDelim);
			line2 = String.format(Locale.getDefault(), "%s%c%s%c%s%c%s%c", "VCMCommand", colDelim, "GetCRLoadBalanceServerList", colDelim, _userName, colDelim, _password, rowDelim);
		}
		else if (serial) {
			if (useVCMLogin) {
				line1 = String.format(Locale.getDefault(), "%s%c%s%c%s%c%s%c%s%c", command, colDelim, "VCMUserAuth", colDelim, "VCMUsername", colDelim, "VCMPassword", colDelim, "GetBasicInfo", rowDelim);
				line2 = String.format(Locale.getDefault(), "%s%c%d%c%s%c%s%c%d%c", "HMGetServerList", colDelim, 1, colDelim, _userName, colDelim, _password, colDelim, 1, rowDelim);
			}else{
				line1 = String.format(Locale.getDefault(), "%s%c%s%c%s%c%s%c%s%c", command, colDelim, "DVRUserAuth", colDelim, "DVRUsername", colDelim, "DVRPassword", colDelim, "DVRGroup", rowDelim);
				line2 = String.format(Locale.getDefault(), "%s%c%d%c%s%c%s%c%s%c", "HMGetServerList", colDelim, 1, colDelim, _userName, colDelim, _password, colDelim, _groupName, rowDelim);
			}
		}
		else {
			line1 = String.format(Locale.getDefault(), "%s%c%s%c%s%c%s%c", command, colDelim, "Operation", colDelim, "Username", colDelim, "Password", rowDelim);
			line2 = String.format(Locale.getDefault(), "%s%c%s%c%s%c%s%c", "VCMCommand", colDelim, "GetVCMUserInfo", colDelim, _userName, colDelim, _password, rowDelim);
		}

		int byteLength = (line1 + line2).getBytes(StandardCharsets.UTF_8).length;

		String header;
		String request;
		if (vcmEncryption) {
			Log.d("VCMCryption","encryption 01");
			request = VCMCryption.encrypt(line1+line2, byteLength);		//Encrypt
			int encryptedLength = request.length();
			header = "[" + String.format(Locale.getDefault(), "%010d", encryptedLength) + "]";	//Header
			header = "[" + header + "]";
			request = header + request;			//Request
		}else{
			header = "[" + String.format(Locale.getDefault(), "%010d", byteLength) + "]";
			header = "[" + header + "]";
			request = header + line1 + line2;
		}
		
		return request.getBytes();
	}

	private byte[] decompress(byte[] input, int unCompressedLen) throws Exception {
		final InflaterInputStream gzipInputStream = new InflaterInputStream(new ByteArrayInputStream(input));
		ByteArrayOutputStream gzipOutArrStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[Math.min(unCompressedLen, 8192)];
		int len;
		while ((len = gzipInputStream.read(buffer))>0 ){
			gzipOutArrStream.write(buffer,0,len);
		}

		gzipOutArrStream.flush();
		gzipInputStream.close();
		
		return gzipOutArrStream.toByteArray();
	}
	
	private boolean isValid(HashMap<String, String> map) {
		if (map.get("UseVigilConnect") == null) {
			return false;
		} else if (map.get("DVRGroupKey") == null) {
			return false;
		}
		else if (!map.get("UseVigilConnect").equals("0") && !map.get("UseVigilConnect").equals("1")) {
			return false;
		}
		else if (map.get("UseVigilConnect").equals("0")) {
			if (map.get("IP") == null) {
				return false;
			}
			else if (map.get("Port") == null) {
				return false;
			}
			else {
				try {
					Integer.parseInt(map.get("Port"));
				}
				catch (NumberFormatException e) {
					return false;
				}
			}
		}
		else {
			if (map.get("VigilDvrAliasName") == null) {
				return false;
			}
			else if (map.get("VigilDvrAliasName").isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
