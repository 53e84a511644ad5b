package com.ixravik.hdt.impl.spark;

import org.rdfhdt.hdt.compact.bitmap.Bitmap375;
import org.rdfhdt.hdt.listener.ProgressListener;

/**
 * A Bitmap375 built by appending, whose close() finishes it: trimmed, with its rank/select index
 * built. The bits are held in memory.
 */
public class TransientBitmap375 extends Bitmap375 {

	/**
	 * chunkSize, fileName and listener are accepted for the callers' sake; the bits stay in memory.
	 */
	public TransientBitmap375(int chunkSize, long capacity, String fileName, ProgressListener listener) {
		super(capacity);
	}

	public void close() {
		trimToSize();
		updateIndex();
	}
}
