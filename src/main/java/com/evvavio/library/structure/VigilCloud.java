package com.evvavio.library.structure;

/**
 * One cloud account: the e-mail and password it logs in with, and its display name, which also
 * identifies it in the cloud's reply.
 */
public class VigilCloud {
    private String _email;
    private String _cloudName;
    private String _password;

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public String getCloudName() {
        return _cloudName;
    }

    public void setCloudName(String cloudName) {
        _cloudName = cloudName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }
}
