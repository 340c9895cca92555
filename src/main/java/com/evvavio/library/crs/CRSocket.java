/*
 * Fetches a list of records from a TCP server on a background thread and hands them to a callback.
 * getBalances starts a CRSocketThread whose run opens a socket to the ip and port set beforehand,
 * and getData sends a framed request and reads a length-prefixed reply. parseData splits the reply
 * into rows of named fields, and transferMap2Model turns each row into a CRModel. Results and
 * failures both arrive through completeRequestBalances on that background thread, with a non-null
 * list only on success. _socket lives on the outer object, so threads from overlapping getBalances
 * calls share that one field.
 */
package com.evvavio.library.crs;

import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class CRSocket {
    public interface CRSocketCallback {
        void completeRequestBalances(List<CRModel> balances, int nRet);
    }

    /**
     * Status codes passed as nRet. error_read shares the value 3 with error_empty_data, so a
     * callback receiving 3 can mean an empty parse or a short or invalid read.
     */
    public final static int success_connection = 0;
    public final static int error_connection = 1;
    public final static int error_write = 2;
    public final static int error_empty_data = 3;
    public final static int error_read = error_empty_data;

    /**
     * Control characters that end each column value and each row, used both when building the
     * request and when parsing the reply.
     */
    private final static char colDelim = 0x04;
    private final static char rowDelim = 0x05;

    private Socket _socket = null;

    private String _ip;
    private int _port;

    private CRSocketCallback mSocketCallback;

    public CRSocket(CRSocketCallback callback) {
        mSocketCallback = callback;
    }

    /**
     * Must be called before getBalances, because the thread reads _ip and _port only when run
     * starts.
     */
    public void setParams(String ip, int port) {
        _ip = ip;
        _port = port;
    }

    public String get_ip() {
        return _ip;
    }

    public int get_port() {
        return _port;
    }

    public CRSocketCallback getmSocketCallback() {
        return mSocketCallback;
    }

    public void set_ip(String _ip) {
        this._ip = _ip;
    }

    public void set_port(int _port) {
        this._port = _port;
    }

    /**
     * Returns at once; the outcome is delivered later through the callback on the new thread, not
     * on the caller's thread.
     */
    public void getBalances() {
        (new CRSocketThread()).start();
    }

    private class CRSocketThread extends HandlerThread {

        private DataOutputStream _dos = null;
        private InputStream _is = null;
        /**
         * Payload length taken from the reply header; getData sets it and parseData uses it as its
         * loop bound.
         */
        private int _readLength = 0;

        CRSocketThread() {
            super("CRSocket");
        }

        @Override
        public void run() {
            try {
                _socket = new Socket(_ip, _port);
                // A stalled read throws inside getData, whose own catch reports it as error_write.
                _socket.setSoTimeout(20000);
                if (!_socket.isConnected()) {
                    mSocketCallback.completeRequestBalances(null, error_connection);
                    return;
                }
                // getData has already reported its own failures, so a null return just exits
                // without a second callback.
                byte[] data = getData();
                if (data == null) {
                    return;
                }
                Vector<HashMap<String, String>> dataList = parseData(data);

                // Happens when the reply holds no complete data row, for example only the header
                // row of field names.
                if (dataList.isEmpty()) {
                    mSocketCallback.completeRequestBalances(null, error_empty_data);
                    return;
                }

                Vector<CRModel> models = new Vector<CRModel>();
                transferMap2Model(dataList, models);
                mSocketCallback.completeRequestBalances(models, success_connection);
                _dos.close();
            } catch (ConnectException e) {
                mSocketCallback.completeRequestBalances(null, error_connection);
                return;
            } catch (SocketException e) {
                mSocketCallback.completeRequestBalances(null, error_connection);
                return;
            } catch (NumberFormatException e) {
                mSocketCallback.completeRequestBalances(null, error_connection);
                return;
            } catch (Exception e) {
                mSocketCallback.completeRequestBalances(null, error_connection);
                return;
            } finally {
                //-- socket close, on every outcome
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

        /**
         * Builds one CRModel per row map, keeping the row order of the reply.
         */
        void transferMap2Model(Vector<HashMap<String, String>> dataList, Vector<CRModel> models) {
            for (HashMap<String, String> dataMap : dataList) {
                CRModel crModel = new CRModel();
                crModel.setAllFields(dataMap);
                models.add(crModel);
            }
        }

        /**
         * The frame is "[[", the ten-digit body length, "]]", then two rows of name, colDelim,
         * value, rowDelim. The first row is 7+1+10+1=19 chars and the second 16+1+1+1=19, so the
         * header reads "[[0000000038]]"; the char count matches the byte count only because every
         * character is ASCII.
         */
        private byte[] getRequestBuffer() {
            String strSendBuff = String.format(Locale.getDefault(), "%s%c%s%c", "Command", colDelim, "SubCommand", rowDelim);
            String strSendBuff2 = String.format(Locale.getDefault(), "%s%c%s%c", "RecordingCommand", colDelim, "6", rowDelim);

            int nLen = (strSendBuff + strSendBuff2).length();
            String buff = "[[" + String.format(Locale.US, "%010d", nLen) + "]]";
            buff += strSendBuff;
            buff += strSendBuff2;
            return buff.getBytes();
        }

        /**
         * Keeps _is open for getData to read the reply on the same socket; any failure here
         * becomes false and is reported as error_write.
         */
        private boolean sendRequest() {
            try {
                _dos = new DataOutputStream(_socket.getOutputStream());
                _is = _socket.getInputStream();
                _dos.write(getRequestBuffer());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private byte[] getData() {
            if (!sendRequest()) {
                mSocketCallback.completeRequestBalances(null, error_write);
                return null;
            }
            if (_socket.isClosed() || !_socket.isConnected()) {
                mSocketCallback.completeRequestBalances(null, error_connection);
                return null;
            }
            // The reply header has the same 14-byte "[[digits]]" shape. If the stream ends early,
            // unfilled zero bytes stay in the buffer, parseInt throws, and the catch below reports
            // error_write.
            byte[] machineDataLength = new byte[14];
            int bytesRead = 0;
            int readBytes = 0;
            try {
                do {
                    readBytes = _is.read(machineDataLength, bytesRead, 14 - bytesRead);
                    bytesRead += readBytes;
                }
                while (bytesRead != 14 && readBytes > 0);
                _readLength = Integer.parseInt(new String(machineDataLength, 0, 14, "UTF-8").replace("[", "").replace("]", ""));
                if (_readLength < 0) {
                    mSocketCallback.completeRequestBalances(null, error_read);
                    return null;
                }
                // Initial capacity is capped at 8192 so a large announced length does not
                // preallocate memory. Each read asks for no more than the bytes still owed, so it
                // never consumes past the payload.
                ByteArrayOutputStream machineDataAll = new ByteArrayOutputStream(Math.min(_readLength, 8192));
                byte[] chunk = new byte[8192];
                bytesRead = 0;
                readBytes = 0;
                while (bytesRead < _readLength) {
                    readBytes = _is.read(chunk, 0, Math.min(chunk.length, _readLength - bytesRead));
                    if (readBytes <= 0) {
                        break;
                    }
                    machineDataAll.write(chunk, 0, readBytes);
                    bytesRead += readBytes;
                }

                // The stream ended before the announced length arrived.
                if (bytesRead != _readLength) {
                    mSocketCallback.completeRequestBalances(null, error_read);
                    return null;
                }
                return machineDataAll.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                mSocketCallback.completeRequestBalances(null, error_write);
                return null;
            }
        }

        /**
         * The first row, up to the first rowDelim, supplies the field names, and each later row's
         * values are mapped to those names by position. For example "id␄amt␅7␄12␅" yields the
         * names [id, amt] and one map {id=7, amt=12}. Bytes after the last delimiter are ignored.
         */
        private Vector<HashMap<String, String>> parseData(byte[] data) {
            Vector<String> aMachineFields = new Vector<String>();
            Vector<HashMap<String, String>> aMachineList = new Vector<HashMap<String, String>>();

            HashMap<String, String> oneMachineInfo = null;

            boolean isFieldParsed = false;
            int startPos = 0;

            String strParse = "";
            int fieldOffset = 0;
            for (int i = 0; i < _readLength; i++) {
                if (data[i] == colDelim || data[i] == rowDelim) {
                    try {
                        strParse = new String(data, startPos, i - startPos, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        strParse = null;
                    }
                    if (isFieldParsed) {
                        // A new map begins at each data row's first value. A row with more values
                        // than names makes get throw, and run reports that as error_connection.
                        if (fieldOffset == 0) {
                            oneMachineInfo = new HashMap<String, String>();
                        }
                        oneMachineInfo.put(aMachineFields.get(fieldOffset++), strParse);
                    } else {
                        aMachineFields.add(strParse);
                    }
                    if (data[i] == rowDelim) {
                        // Null only while the header row is being read, so the names row is never
                        // added as data.
                        if (oneMachineInfo != null) {
                            aMachineList.add(oneMachineInfo);
                        }
                        fieldOffset = 0;
                        isFieldParsed = true;
                    }
                    startPos = i + 1;
                }
            }

            return aMachineList;
        }

    }
}
