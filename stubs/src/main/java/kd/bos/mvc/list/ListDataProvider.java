/*
 * Stand-in for the Kingdee Cosmic platform: gives a page of list rows: its entity queried as flat rows with
 * getQFilters() (the provider's own live list, which plug-ins add to) and getOrderByExpr().
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;

    /**
     * Set by the list before it asks for data: the entity and the filters it loads with.
     */
    public void setContext(String entityId, List<QFilter> qFilters) {
        this.entityId = entityId;
        this.qFilters = new ArrayList<>(qFilters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityId, "", qFilters.toArray(new QFilter[0]), orderByExpr, -1);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
