/*
 * Stand-in for the Kingdee Cosmic platform: listens to hyperlink clicks.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
