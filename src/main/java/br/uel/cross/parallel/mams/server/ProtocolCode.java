/*
 * Integer codes for the server protocol, with a lookup from an integer back to its constant.
 */
package br.uel.cross.parallel.mams.server;

public enum ProtocolCode {
    INITIALRANGEQUERY(1), PARTIALRANGEQUERY(2), KNEARESTQUERY(3), CLOSECONNECTION(
            4), ASK_FOR_STATS(5);

    /**
     * Scans the constants one by one. An unknown value such as 0 or 6 returns null rather than
     * throwing, so callers must check for null.
     */
    public static ProtocolCode getCode(final int value) {
        for (final ProtocolCode protocolCode : values()) {
            if (value == protocolCode.getProtocolCode()) {
                return protocolCode;
            }
        }
        return null;
    }

    private final int codeInt;

    ProtocolCode(final int code) {
        this.codeInt = code;
    }

    public int getProtocolCode() {
        return this.codeInt;
    }

}
