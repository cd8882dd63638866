/*
 * Mutable holder for one alert: setters fill a type code, detail text and timestamp, but only the
 * detail can be read back.
 */
package com.syratec.core.task.spec.monitor;

/**
 * An alert raised on this node, see {@link AlertType}
 */
public class AlertInfo {

    /**
     * Kept as a plain int; the setter accepts any value unchecked.
     */
    private int type;
    private String detail;
    private long timestamp;

    public void setType(int type) {
        this.type = type;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
