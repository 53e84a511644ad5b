package com.ixravik.hdt.impl.spark;

import org.rdfhdt.hdt.compact.sequence.SequenceLog64Big;
import org.rdfhdt.hdt.listener.ProgressListener;

/**
 * A SequenceLog64Big built by appending, whose close() finishes it without dropping its data, so
 * that it can still be saved afterwards. The data are held in memory.
 */
public class TransientSequenceLog64 extends SequenceLog64Big {

	/**
	 * chunkSize, fileName and listener are accepted for the callers' sake; the data stay in memory.
	 */
	public TransientSequenceLog64(int chunkSize, int numbits, long capacity, String fileName, ProgressListener listener) {
		super(numbits, capacity);
	}

	@Override
	public void close() {
		trimToSize();
	}
}
