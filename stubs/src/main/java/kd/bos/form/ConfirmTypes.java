/*
 * Stand-in for the Kingdee Cosmic platform: the look of a confirm.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
