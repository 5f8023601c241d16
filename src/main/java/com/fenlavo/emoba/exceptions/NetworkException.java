package com.fenlavo.emoba.exceptions;

// Custom Exception used for handling network errors
public class NetworkException extends Exception {

	// Constructor which can take a custom message and a the original exception
	public NetworkException(String message, Throwable e) {
		// The cause is kept so its stack trace comes out with this exception.
		super(message, e);
	}
}
