/*
 * Stand-in for the Kingdee Cosmic platform: listens for the creation of a list data provider.
 */
package kd.bos.form.events;

public interface BeforeCreateListDataProviderListener {

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
