/*
 * Stand-in for the Kingdee Cosmic platform: the answer to a confirm: callback id, result, custom value.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

    private final String callBackId;
    private final MessageBoxResult result;
    private final Object customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, Object customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public Object getCustomVaule() {
        return customVaule;
    }
}
