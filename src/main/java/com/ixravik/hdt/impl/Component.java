/*
 * Names the three positions a triple component can occupy.
 */
package com.ixravik.hdt.impl;

public enum Component {
	Subject, Object, Predicate
}
