package com.ixravik.hdt.spark;

/**
 * A value that threads can share through a final reference and change.
 */
public class MutablePrimitive<T> {
	private T value;

	public MutablePrimitive(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
