/*
 * Operator kinds NetworkInfo reports; only the last three have text for getString.
 */
package com.ixrenix.jiyansdk.utils;

public enum OperatorType {
    UNKNOW, NOSIM, CMCC, CUCC, CTCC;

    /**
     * The operator as text, as sent in the init request and kept as the init operator; "" for
     * UNKNOW and NOSIM, so that no operator is recorded for them.
     */
    public static String getString(OperatorType operatorType) {
        switch (operatorType) {
            case CMCC:
            case CUCC:
            case CTCC:
                // name() gives the constant's own text, e.g. "CUCC", which InitTest expects as the
                // init operator.
                return operatorType.name();
            default:
                return "";
        }
    }
}
