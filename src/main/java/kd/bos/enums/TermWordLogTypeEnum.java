/*
 * Kinds of term word log entry, with codes fixed from 1 to 4.
 */
package kd.bos.enums;

/**
 * 词条日志类型Enum
 */
public enum TermWordLogTypeEnum {

    UPDATE(1),
    IMPORT_UPDATE(2),
    REPLACE(3),
    REVERT(4);

    /**
     * Set only by the constructor and never reassigned.
     */
    private int code;

    TermWordLogTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
