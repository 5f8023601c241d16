package com.fenlavo.emoba.exceptions;

// Thrown when a request needs a login and no token has been set
public class NotLoggedInException extends Exception {

	public NotLoggedInException() {
		super("Not logged in");
	}
}
