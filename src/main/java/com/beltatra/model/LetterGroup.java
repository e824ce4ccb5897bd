/*
 * Serializable pairing of a letter with a mutable list of user ids. getUsers hands out the live
 * list, and getLetter stores and returns "" in place of a null letter, so it never returns null.
 */
package com.beltatra.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class LetterGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String letter;
	public final void setLetter(String letter) {
		this.letter = letter;
	}
	public final ArrayList<Long> getUsers() {
		return users;
	}
	public final String getLetter() {
		if (letter == null) {
			letter = "";
		}
		return letter;
	}
	private ArrayList<Long> users = new ArrayList<Long>();
}
