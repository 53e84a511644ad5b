/*
 * Holds one triple first as strings and later as numeric codes. Each encode method looks its
 * string up in a map, stores the result as the code and clears the string. toString then prints
 * the code for each component that has been encoded and the string for each that has not. So one
 * object can be printed at any point during encoding.
 */
package com.ixravik.hdt.impl;

import java.io.Serializable;
import java.util.Map;

/**
 * A triple's subject, predicate and object, its row index, and its codes once encoded.
 */
public class Triple implements Serializable {
	private String subject, predicate, object;
	/**
	 * The row index and the three codes start at 0 rather than null, so an unencoded triple still
	 * prints 0 for a null string.
	 */
	private Long index = 0L;
	private Long sCod = 0L, pCod = 0L, oCod = 0L;

	public Triple() {
	}

	public Triple(String subject, String predicate, String object) {
		this.subject = subject;
		this.predicate = predicate;
		this.object = object;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPredicate() {
		return predicate;
	}

	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public Long getIndex() {
		return index;
	}

	public void setIndex(Long index) {
		this.index = index;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		// A null string is taken to mean the component is already encoded, so the code is printed
		// in its place.
		if (subject != null)
			sb.append(subject.toString());
		else
			sb.append(sCod);

		sb.append(" ");

		if (predicate != null)
			sb.append(predicate.toString());
		else
			sb.append(pCod);

		sb.append(" ");

		if (object != null)
			sb.append(object.toString());
		else
			sb.append(oCod);

		return sb.toString();
	}

	public Long getsCod() {
		return sCod;
	}

	public void setsCod(Long sCod) {
		this.sCod = sCod;
	}

	public Long getpCod() {
		return pCod;
	}

	public void setpCod(Long pCod) {
		this.pCod = pCod;
	}

	public Long getoCod() {
		return oCod;
	}

	public void setoCod(Long oCod) {
		this.oCod = oCod;
	}

	public void encodeSubject(Map<String, Long> smap) {
		// Map.get returns null for an absent key, so an unknown subject leaves sCod null while the
		// string is still cleared and cannot be recovered.
		sCod = smap.get(subject);
		subject = null;
	}

	public void encodePredicate(Map<String, Long> pmap) {
		// Same rule as encodeSubject: a missing key yields a null code and the predicate string is
		// lost.
		pCod = pmap.get(predicate);
		predicate = null;
	}

	public void encodeObject(Map<String, Long> omap) {
		// Same rule as encodeSubject: a missing key yields a null code and the object string is
		// lost.
		oCod = omap.get(object);
		object = null;
	}
}
