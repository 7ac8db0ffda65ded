package com.obmetra.common;

/**
 * Marks exceptions raised by the app's own code (as opposed to the platform's or a library's).
 */
public interface ApplicationException {
}
