/*
 * Stand-in for the Kingdee Cosmic platform: the portal API being aggregated.
 */
package kd.bos.portal.aggregator;

public class ApiDefinition {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
