/*
 * Holds one camera's name, channel number, POS map and feature flags, together with a reference to
 * the VigilDvr that owns it. Its group index, DVR index and VCM flag are read through that
 * reference, not stored, so they follow the DVR when deleteDvrInfo's index shift is applied in
 * Settings. CommonDatabase writes a camera row from these getters and skips saving a grid cell
 * whose camera has no DVR.
 */
package com.evvavio.library.structure;

import java.io.Serializable;

/**
 * One camera (channel) of a DVR. Its group index, DVR index and VCM flag are those of the DVR it
 * belongs to; a camera without a DVR gives -1, -1 and false.
 */
public class Camera implements Serializable {
    /**
     * Fixed, so serialized cameras still load after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String _name;
    // the channel number as a numeric string
    private String _number;
    /**
     * Written unchanged to the camera table's posMap column.
     */
    private String _posMap;
    private boolean _isPTZ;
    private boolean _isSubstream;
    private boolean _isRapaidstream;
    private boolean _isPos;
    private boolean _isDio;
    private boolean _isHeatmap;
    private boolean _isAudioTalk;
    /**
     * Kept in memory only; the camera row written to the database has no column for it.
     */
    private boolean _isPasswordError;
    /**
     * setDvr must be called before the camera is saved in a grid cell; otherwise the cell is
     * dropped.
     */
    private VigilDvr _dvr;

    public int getCloudIndex() {
        return _dvr == null ? -1 : _dvr.getCloudIndex();
    }

    public int getDvrIndex() {
        return _dvr == null ? -1 : _dvr.getDvrIndex();
    }

    public boolean isVCM() {
        return _dvr != null && _dvr.isVCM();
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getNumber() {
        return _number;
    }

    public void setNumber(String number) {
        _number = number;
    }

    public String getPosMap() {
        return _posMap;
    }

    public void setPosMap(String posMap) {
        _posMap = posMap;
    }

    public boolean isPTZ() {
        return _isPTZ;
    }

    public void setPTZ(boolean isPTZ) {
        _isPTZ = isPTZ;
    }

    public boolean isSubstream() {
        return _isSubstream;
    }

    public void setIsSubstream(boolean isSubstream) {
        _isSubstream = isSubstream;
    }

    public boolean isRapaidstream() {
        return _isRapaidstream;
    }

    public void setIsRapaidstream(boolean isRapaidstream) {
        _isRapaidstream = isRapaidstream;
    }

    public boolean isPos() {
        return _isPos;
    }

    public void setIsPos(boolean isPos) {
        _isPos = isPos;
    }

    public boolean isDio() {
        return _isDio;
    }

    public void setIsDio(boolean isDio) {
        _isDio = isDio;
    }

    public boolean isHeatmap() {
        return _isHeatmap;
    }

    public void setHeatmap(boolean isHeatmap) {
        _isHeatmap = isHeatmap;
    }

    public boolean isAudioTalk() {
        return _isAudioTalk;
    }

    public void setIsAudioTalk(boolean isAudioTalk) {
        _isAudioTalk = isAudioTalk;
    }

    public boolean isPasswordError() {
        return _isPasswordError;
    }

    public void setIsPasswordError(boolean isPasswordError) {
        _isPasswordError = isPasswordError;
    }

    public VigilDvr getDvr() {
        return _dvr;
    }

    public void setDvr(VigilDvr dvr) {
        _dvr = dvr;
    }
}
