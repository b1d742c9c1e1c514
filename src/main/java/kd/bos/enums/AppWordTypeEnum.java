/*
 * Enumerates the kinds of application word a term can come from.
 */
package kd.bos.enums;

/**
 * AppWordType Enum
 */
public enum AppWordTypeEnum {

    FORM, ENTITY, MENU, PROMPT

}
