/*
 * Builds SparkBitMapTriples from small triple lists and checks its Y and Z levels, that what it
 * saves loads back through hdt-java's BitmapTriples, and which out-of-order or zero inputs it
 * rejects.
 */
package com.ixravik.hdt.impl.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.rdfhdt.hdt.compact.bitmap.Bitmap;
import org.rdfhdt.hdt.compact.sequence.Sequence;
import org.rdfhdt.hdt.exceptions.IllegalFormatException;
import org.rdfhdt.hdt.options.ControlInformation;
import org.rdfhdt.hdt.triples.IteratorTripleID;
import org.rdfhdt.hdt.triples.impl.BitmapTriples;

public class SparkBitMapTriplesTest {

	static SparkBitMapTriples build(long[]... triples) throws IOException {
		SparkBitMapTriples bitmapTriples = new SparkBitMapTriples();
		bitmapTriples.initialize(triples.length, 7, 7);
		for (long[] t : triples)
			bitmapTriples.add(new org.rdfhdt.hdt.triples.TripleID(t[0], t[1], t[2]));
		// close() must come before the levels are read or saved.
		bitmapTriples.close();
		return bitmapTriples;
	}

	static String values(Sequence sequence) {
		StringBuilder sb = new StringBuilder();
		for (long i = 0; i < sequence.getNumberOfElements(); i++)
			sb.append(i == 0 ? "" : ",").append(sequence.get(i));
		return sb.toString();
	}

	static String bits(Bitmap bitmap) {
		StringBuilder sb = new StringBuilder();
		for (long i = 0; i < bitmap.getNumBits(); i++)
			sb.append(bitmap.access(i) ? 1 : 0);
		return sb.toString();
	}

	@Test
	public void buildsTheLevelsOfItsCommentExampleAndSavesThemLoadable() throws Exception {
		// Subject 1 has predicates 2 and 3 and subject 2 has predicate 1, giving Y 2,3,1 with a 1
		// bit on each subject's last predicate (011); the pairs (1,2), (1,3) and (2,1) hold
		// objects 5,7 then 4 then 1, giving Z 5,7,4,1 and bits 0111.
		SparkBitMapTriples triples = build(new long[] {1, 2, 5}, new long[] {1, 2, 7}, new long[] {1, 3, 4}, new long[] {2, 1, 1});
		assertEquals("2,3,1", values(triples.getSeqY()));
		assertEquals("011", bits(triples.getBitmapY()));
		assertEquals("5,7,4,1", values(triples.getSeqZ()));
		assertEquals("0111", bits(triples.getBitmapZ()));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		triples.save(out, new ControlInformation(), null);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		ControlInformation ci = new ControlInformation();
		// The control information is read first because save wrote it before the triples.
		ci.load(in);
		BitmapTriples loaded = new BitmapTriples();
		loaded.load(in, ci, null);
		StringBuilder all = new StringBuilder();
		for (IteratorTripleID it = loaded.searchAll(); it.hasNext(); )
			all.append(it.next()).append(";");
		assertEquals("1 2 5;1 2 7;1 3 4;2 1 1;", all.toString());
	}

	@Test
	public void rejectsAZeroComponentASkippedSubjectAndADecreasingPredicateOrObject() {
		// In order: a zero predicate, subject 2 skipped, predicate 1 after 2 under one subject,
		// and object 1 after 2 under one subject and predicate.
		long[][][] cases = {
				{{1, 0, 1}},
				{{1, 1, 1}, {3, 1, 1}},
				{{1, 2, 1}, {1, 1, 1}},
				{{1, 1, 2}, {1, 1, 1}}};
		String[] messages = {"None of the components", "Upper level", "Middle level", "Lower level"};
		for (int i = 0; i < cases.length; i++) {
			long[][] triples = cases[i];
			String message = assertThrows(IllegalFormatException.class, () -> build(triples)).getMessage();
			// Only the start of the message is compared, so any detail after it can vary.
			assertEquals(messages[i], message.substring(0, messages[i].length()));
		}
	}
}
