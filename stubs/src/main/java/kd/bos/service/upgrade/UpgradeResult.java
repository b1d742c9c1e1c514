/*
 * Stand-in for the Kingdee Cosmic platform: what an upgrade step reports.
 */
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success = true;
    private String log;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
