package com.evvavio.library.structure;

import com.evvavio.library.crs.BalanceModel;

import java.util.Vector;

/**
 * One VCM (central management server) entry: its address (the port is a number, unlike a DVR's),
 * the VCM login, the DVR login the VCM hands out, and the DVR group name. An empty group name
 * means a VCM user login; a set one, a login to that DVR group.
 */
public class VCMGroup {
    private String _name;
    private String _ip;
    private int _port;
    private String _userName;
    private String _password;
    private String _dvrUserName;
    private String _dvrPassword;
    private String _vcmGroup;
    // cloud-recording load-balance servers the VCM reported; null when it reported none
    private Vector<BalanceModel> _balanceModels;

    public boolean isUseVCMLogin() {
        return _vcmGroup == null || _vcmGroup.isEmpty();
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getIP() {
        return _ip;
    }

    public void setIP(String ip) {
        _ip = ip;
    }

    public int getPort() {
        return _port;
    }

    public void setPort(int port) {
        _port = port;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getDvrUserName() {
        return _dvrUserName;
    }

    public void setDvrUserName(String dvrUserName) {
        _dvrUserName = dvrUserName;
    }

    public String getDvrPassword() {
        return _dvrPassword;
    }

    public void setDvrPassword(String dvrPassword) {
        _dvrPassword = dvrPassword;
    }

    public String getVcmGroup() {
        return _vcmGroup;
    }

    public void setVcmGroup(String vcmGroup) {
        _vcmGroup = vcmGroup;
    }

    public void setBalanceModels(Vector<BalanceModel> balanceModels) {
        _balanceModels = balanceModels;
    }
}
