/*
 * Stand-in for the Kingdee Cosmic platform: a portal post-processor whose getData() the portal serves.
 */
package kd.bos.portal.aggregator;

public interface ApiAggregatePostProcessor {

    GeneralResponse<String> getData();

    void beforInvoke(ApiDefinition apiDefinition);

    void afaterCompletion(ApiDefinition apiDefinition);
}
