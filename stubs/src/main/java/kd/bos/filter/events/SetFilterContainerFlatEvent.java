/*
 * Stand-in for the Kingdee Cosmic platform: how the filter container lays out.
 */
package kd.bos.filter.events;

public class SetFilterContainerFlatEvent {

    private boolean newFilter = true;

    public void setNewFilter(boolean newFilter) {
        this.newFilter = newFilter;
    }
}
