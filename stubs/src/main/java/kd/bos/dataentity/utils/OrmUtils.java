/*
 * Stand-in for the Kingdee Cosmic platform: the store of a design-metadata class (its design table, whose _L
 * table holds the texts per language).
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;

public class OrmUtils {

    private static final IDataEntityType FORM = new MainEntityType("DesignFormMeta", "T_META_FORMDESIGN", true, null);
    private static final IDataEntityType ENTITY = new MainEntityType("DesignEntityMeta", "T_META_ENTITYDESIGN", true, null);
    private static final IDataEntityType APP = new MainEntityType("DesignAppMeta", "T_META_APPDESIGN", true, null);

    public static IDataEntityType getDataEntityType(Class<?> type) {
        if (type == DesignFormMeta.class) {
            return FORM;
        }
        if (type == DesignEntityMeta.class) {
            return ENTITY;
        }
        if (type == DesignAppMeta.class) {
            return APP;
        }
        throw new IllegalArgumentException("No store for " + type.getName());
    }
}
