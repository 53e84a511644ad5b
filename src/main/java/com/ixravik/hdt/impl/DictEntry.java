package com.ixravik.hdt.impl;

import java.io.Serializable;

/**
 * A dictionary string and its position in its section.
 */
public class DictEntry implements Serializable {
	private String key;
	private Long value;

	public DictEntry(String key, Long value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Long getValue() {
		return value;
	}
}
