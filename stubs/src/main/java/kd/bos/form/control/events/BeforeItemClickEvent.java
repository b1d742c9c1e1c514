/*
 * Stand-in for the Kingdee Cosmic platform: a toolbar item about to be clicked; cancel stops the click.
 */
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
