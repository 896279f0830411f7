/*
 * Four log levels, declared in order from DEBUG up to ERROR.
 */
package com.lenovo.datahub.logs;

public enum LogLevel {
	DEBUG, INFO, WARN, ERROR
}
