package com.fenlavo.emoba.exceptions;

// Thrown when the server refuses the session token (HTTP 403)
public class InvalidTokenException extends Exception {

	public InvalidTokenException() {
		super("Invalid token");
	}
}
