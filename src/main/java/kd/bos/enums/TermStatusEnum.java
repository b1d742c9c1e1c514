/*
 * Lists term status codes 0 to 4, each fixed to one constant.
 */
package kd.bos.enums;

/**
 * TermStatus Enum
 */
public enum TermStatusEnum {

    /**
     * Codes follow declaration order, starting at zero.
     */
    DEFAULT(0),
    PENDING_REPLACE(1),
    REPLACING(2),
    REPLACED(3),
    PARTIAL_REPLACED(4);
    private final int code;

    TermStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
