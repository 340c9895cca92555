package com.evvavio.library.crs;

/**
 * A cloud-recording load-balance server that a VCM reports: its address and port, and the index
 * of the VCM it belongs to (all three as text, as they are stored).
 */
public class BalanceModel {
    private String _balanceIP;
    private String _balancePort;
    private String _balanceVcmIndex;

    public String getBalanceIP() {
        return _balanceIP;
    }

    public void setBalanceIP(String balanceIP) {
        _balanceIP = balanceIP;
    }

    public String getBalancePort() {
        return _balancePort;
    }

    public void setBalancePort(String balancePort) {
        _balancePort = balancePort;
    }

    public String getBalanceVcmIndex() {
        return _balanceVcmIndex;
    }

    public void setBalanceVcmIndex(String balanceVcmIndex) {
        _balanceVcmIndex = balanceVcmIndex;
    }
}
