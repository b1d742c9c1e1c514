/*
 * Stand-in for the Kingdee Cosmic platform: listens to tree node clicks (the stand-in's trees fire none).
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
