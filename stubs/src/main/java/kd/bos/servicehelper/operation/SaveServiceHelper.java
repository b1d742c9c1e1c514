/*
 * Stand-in for the Kingdee Cosmic platform: save inserts new rows (giving them a pk) and updates existing ones;
 * update writes rows that exist.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.save(dataEntities, true);
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.save(dataEntities, false);
    }

    public static void update(DynamicObject dataEntity) {
        ORM.save(new DynamicObject[]{dataEntity}, false);
    }
}
