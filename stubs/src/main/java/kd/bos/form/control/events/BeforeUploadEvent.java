/*
 * Stand-in for the Kingdee Cosmic platform: a file about to be uploaded.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {

    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
