/*
 * Unchecked exception that carries the message of a failed business rule.
 */
package com.talmevia.yundayin.exception;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
