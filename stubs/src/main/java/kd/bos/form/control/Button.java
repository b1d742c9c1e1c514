/*
 * Stand-in for the Kingdee Cosmic platform: a button.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {

    public Button(String key, IFormView view) {
        super(key, view);
    }
}
