/*
 * Stand-in for the Kingdee Cosmic platform: the result of a batch import: its data.
 */
package kd.bos.entity.api;

public class ApiResult {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
