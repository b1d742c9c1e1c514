/*
 * Stand-in for the Kingdee Cosmic platform: listens to entry grid row clicks (the stand-in's grids fire none).
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
