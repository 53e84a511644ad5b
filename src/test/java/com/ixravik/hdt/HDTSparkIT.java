/*
 * Runs the packaged jar as a child JVM in a fresh working directory under target, then checks the
 * exit code, the logs, output.hdt and the files written under the run's HDFS output directory.
 * Expected triples come from parsing the input with TripleString, and actual ones from loading
 * output.hdt with hdt-java; both lists are sorted, so only the set of triples is compared. Tests
 * that resume need an earlier successful run in the same directory, because resuming reuses the
 * output directory that run left on HDFS. Each test builds its own directory, so runs do not share
 * files.
 */
package com.ixravik.hdt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import com.hadoop.compression.lzo.LzopCodec;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.junit.Test;
import org.rdfhdt.hdt.hdt.HDT;
import org.rdfhdt.hdt.hdt.HDTManager;
import org.rdfhdt.hdt.triples.IteratorTripleString;
import org.rdfhdt.hdt.triples.TripleString;

/**
 * Runs target/hdt-spark.jar as a user starts it, with HDFS from stubs/hdfs running, and checks what
 * it leaves: output.hdt in its working directory and the files under hdfs://hadoop/it/.
 */
public class HDTSparkIT {
	// IRIs, a blank node, literals with a language and a datatype; a, b and c are both subject and
	// object.
	static final String INPUT = String.join("\n",
			"<http://ex.org/a> <http://ex.org/knows> <http://ex.org/b> .",
			"<http://ex.org/b> <http://ex.org/knows> <http://ex.org/c> .",
			"<http://ex.org/a> <http://ex.org/name> \"Alice\"@en .",
			"_:n1 <http://ex.org/knows> <http://ex.org/a> .",
			"<http://ex.org/b> <http://ex.org/age> \"42\"^^<http://www.w3.org/2001/XMLSchema#integer> .",
			"<http://ex.org/c> <http://ex.org/name> \"Carl\" .",
			"_:n1 <http://ex.org/name> \"Blank\" .") + "\n";

	/** A new working directory holding INPUT as in.nt. */
	static Path workDir() throws Exception {
		// The random name, prefixed "it", keeps runs apart and also becomes the HDFS subdirectory
		// through output(); the path is relative to the test JVM's working directory.
		Path dir = Files.createTempDirectory(Paths.get("target"), "it");
		Files.write(dir.resolve("in.nt"), INPUT.getBytes(UTF_8));
		return dir;
	}

	/** The output directory on HDFS of the run in dir. */
	static String output(Path dir) {
		return "hdfs://hadoop/it/" + dir.getFileName() + "/";
	}

	/**
	 * Runs the jar in dir with env ("NAME=value ...") set; arguments starting with -D go to the JVM.
	 * Returns the exit code; stdout is left in out.log and stderr in err.log.
	 */
	static int run(Path dir, String env, String... args) throws Exception {
		// Uses the java binary of the JVM running the tests.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		// The jar path must be absolute because the child process runs with dir as its working
		// directory.
		List<String> programArgs = new ArrayList<>(Arrays.asList("-jar", new File("target/hdt-spark.jar").getAbsolutePath()));
		// For run(dir, "", "-Dspark.master=local[2]", "in.nt.lzo", out) the command becomes java
		// -Dspark.master=local[2] -jar .../hdt-spark.jar in.nt.lzo out, since -D options only act
		// when they come before -jar.
		for (String arg : args)
			(arg.startsWith("-D") ? command : programArgs).add(arg);
		command.addAll(programArgs);
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
				.redirectOutput(dir.resolve("out.log").toFile()).redirectError(dir.resolve("err.log").toFile());
		// An empty env splits into one empty setting, which is skipped; each setting takes the
		// text before the first "=" as the name and the text after it as the value.
		for (String setting : env.split(" "))
			if (!setting.isEmpty())
				builder.environment().put(setting.split("=")[0], setting.split("=")[1]);
		Process process = builder.start();
		// waitFor with a timeout returns false while the process still runs; killing it and
		// failing keeps a hung job from stalling the suite, and the message names dir so its logs
		// can be read.
		if (!process.waitFor(3, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new AssertionError("No end in 3 minutes: " + command + ", see " + dir);
		}
		// Only reached after the process has ended, so exitValue cannot throw.
		return process.exitValue();
	}

	static String read(Path dir, String name) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(name)), UTF_8);
	}

	/**
	 * Parsing each line and printing it with TripleString gives the same text form that hdtTriples
	 * produces; split drops the empty string after the trailing newline, so no blank triple is
	 * added.
	 */
	static List<String> expectedTriples(String input) throws Exception {
		List<String> triples = new ArrayList<>();
		for (String line : input.split("\n")) {
			TripleString ts = new TripleString();
			ts.read(line);
			triples.add(ts.toString());
		}
		Collections.sort(triples);
		return triples;
	}

	/** The triples of dir/output.hdt, as hdt-java loads them. */
	static List<String> hdtTriples(Path dir) throws Exception {
		List<String> triples = new ArrayList<>();
		// The null listener means no progress reports; searching with three nulls matches every
		// triple, and the result is sorted because HDT order differs from input order.
		try (HDT hdt = HDTManager.loadHDT(dir.resolve("output.hdt").toString(), null)) {
			IteratorTripleString it = hdt.search(null, null, null);
			while (it.hasNext())
				triples.add(it.next().toString());
		}
		Collections.sort(triples);
		return triples;
	}

	/** The lines of the part files under an HDFS directory, in file-name order. */
	static List<String> rows(FileSystem fs, String dir) throws Exception {
		// Keying by name makes part-00000 come before part-00001; files whose names do not start
		// with part- are skipped.
		TreeMap<String, org.apache.hadoop.fs.Path> parts = new TreeMap<>();
		for (FileStatus status : fs.listStatus(new org.apache.hadoop.fs.Path(dir)))
			if (status.getPath().getName().startsWith("part-"))
				parts.put(status.getPath().getName(), status.getPath());
		List<String> lines = new ArrayList<>();
		for (org.apache.hadoop.fs.Path part : parts.values())
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(part), UTF_8))) {
				for (String line; (line = reader.readLine()) != null; )
					lines.add(line);
			}
		return lines;
	}

	/** Resumes the run in dir from its output directory and checks that output.hdt holds input's triples again. */
	static void assertResumeGives(Path dir, String input) throws Exception {
		// Deleting first makes the later check prove that the resumed run wrote output.hdt anew;
		// Files.delete throws if an earlier run did not write it.
		Files.delete(dir.resolve("output.hdt"));
		// With dictionary generation and triple encoding turned off, output.hdt can only be built
		// from what the earlier run left at output(dir).
		assertEquals(0, run(dir, "GENERATE_DICT=0 ENCODE_TRIPLES=0", "--standalone", "in.nt", output(dir)));
		assertEquals(expectedTriples(input), hdtTriples(dir));
	}

	@Test
	public void usageWithoutArguments() throws Exception {
		Path dir = workDir();
		// With no arguments the jar must exit with 1 and print its usage to stderr.
		assertEquals(1, run(dir, ""));
		assertTrue(read(dir, "err.log").contains("[--standalone] <inputFile> <outputFile>"));
	}

	@Test
	public void joinDataframesInOutputPartsThenResumeFromThem() throws Exception {
		Path dir = workDir();
		// NUM_OUTPUT_PARTS=2 is checked at the glob below; TEST_HDT=1 is checked through err.log,
		// which must hold the c-name-Carl triple on a tab-led line, IRIs without angle brackets
		// and the literal still quoted.
		assertEquals(0, run(dir, "NUM_OUTPUT_PARTS=2 TEST_HDT=1", "--standalone", "in.nt", output(dir)));
		assertEquals(expectedTriples(INPUT), hdtTriples(dir));
		assertTrue(read(dir, "err.log").contains("\thttp://ex.org/c http://ex.org/name \"Carl\"\n"));
		// The host hadoop must resolve and serve HDFS while these tests run.
		FileSystem fs = FileSystem.get(URI.create("hdfs://hadoop"), new Configuration());
		assertEquals(2, fs.globStatus(new org.apache.hadoop.fs.Path(output(dir) + "triples.dat/part-*")).length);

		assertResumeGives(dir, INPUT);
	}

	@Test
	public void emptySharedSectionThenResumeFromIt() throws Exception {
		Path dir = workDir();
		// Subjects a and b never occur as objects, and the objects "one" and c never occur as
		// subjects, so no term is both subject and object.
		String input = "<http://ex.org/a> <http://ex.org/p> \"one\" .\n<http://ex.org/b> <http://ex.org/p> <http://ex.org/c> .\n";
		// The comment line and the blank line are written to the file but left out of the expected
		// triples, so they must produce none.
		Files.write(dir.resolve("in.nt"), ("# two triples\n\n" + input).getBytes(UTF_8));
		assertEquals(0, run(dir, "", "--standalone", "in.nt", output(dir)));
		assertEquals(expectedTriples(input), hdtTriples(dir));

		assertResumeGives(dir, input);

		// A failing background job ends the run: no dictionary to reload, a term the dictionary lacks.
		assertEquals(1, run(dir, "GENERATE_DICT=0", "--standalone", "in.nt", output(dir) + "none/"));
		// The term d and the literal "new" are both absent from the dictionary saved by the first
		// run.
		Files.write(dir.resolve("more.nt"), (input + "<http://ex.org/d> <http://ex.org/p> \"new\" .\n").getBytes(UTF_8));
		assertEquals(1, run(dir, "GENERATE_DICT=0 JOIN_METHOD=COGROUP", "--standalone", "more.nt", output(dir)));
	}

	@Test
	public void cogroupOnLzoWithTheMasterFromTheEnvironmentAndTuning() throws Exception {
		Path dir = workDir();
		// LzopCodec needs a Configuration before it can create a stream; the .lzo extension is
		// what the job uses to pick the codec.
		LzopCodec codec = new LzopCodec();
		codec.setConf(new Configuration());
		try (OutputStream out = codec.createOutputStream(Files.newOutputStream(dir.resolve("in.nt.lzo")))) {
			out.write(INPUT.getBytes(UTF_8));
		}
		// Without --standalone, the master comes from the spark.master system property, here two
		// local threads.
		assertEquals(0, run(dir, "JOIN_METHOD=COGROUP NUM_PARTITIONS=2 CACHE_INPUT=1 PERSIST=1 DEBUG=1",
				"-Dspark.master=local[2]", "in.nt.lzo", output(dir)));
		assertEquals(expectedTriples(INPUT), hdtTriples(dir));
	}

	@Test
	public void broadcastOnGzipWithKryo() throws Exception {
		Path dir = workDir();
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("in.nt.gz")))) {
			out.write(INPUT.getBytes(UTF_8));
		}
		// Kryo is selected with the project's own registrator class, which must be loadable from
		// the jar.
		assertEquals(0, run(dir, "JOIN_METHOD=BROADCAST_MATERIALIZED", "-Dspark.serializer=org.apache.spark.serializer.KryoSerializer",
				"-Dspark.kryo.registrator=com.ixravik.hdt.spark.HDTKryoRegistrator", "--standalone", "in.nt.gz", output(dir)));
		assertEquals(expectedTriples(INPUT), hdtTriples(dir));
	}

	@Test
	public void filesOnlyInJson() throws Exception {
		Path dir = workDir();
		// With HDT generation off, only the dictionary sections and triples are written, as JSON
		// lines.
		assertEquals(0, run(dir, "FORMAT=json GENERATE_HDT=0", "--standalone", "in.nt", output(dir)));
		assertFalse(Files.exists(dir.resolve("output.hdt")));

		FileSystem fs = FileSystem.get(URI.create("hdfs://hadoop"), new Configuration());
		// a, b and c are the terms that are both subject and object, numbered 0 to 2 in sorted
		// order; _:n1 is the only subject that is never an object.
		assertEquals(Arrays.asList("{\"key\":\"http://ex.org/a\",\"value\":0}", "{\"key\":\"http://ex.org/b\",\"value\":1}",
				"{\"key\":\"http://ex.org/c\",\"value\":2}"), rows(fs, output(dir) + "so.dict"));
		assertEquals(Arrays.asList("{\"key\":\"_:n1\",\"value\":0}"), rows(fs, output(dir) + "su.dict"));
		// The four objects that are never subjects are "Alice"@en, the typed 42, "Carl" and
		// "Blank"; the three predicates are knows, name and age; triples.dat holds one row per
		// input triple.
		assertEquals(4, rows(fs, output(dir) + "ob.dict").size());
		assertEquals(3, rows(fs, output(dir) + "pr.dict").size());
		assertEquals(7, rows(fs, output(dir) + "triples.dat").size());

		// The HDT step reads Parquet, so it fails here, and the run ends.
		assertEquals(1, run(dir, "FORMAT=json", "--standalone", "in.nt", output(dir)));
	}
}
