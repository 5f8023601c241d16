package com.fenlavo.emoba.exceptions;

// Thrown when the server has no such route (HTTP 404)
public class PageNotFoundException extends Exception {

	public PageNotFoundException() {
		super("Page not found");
	}
}
