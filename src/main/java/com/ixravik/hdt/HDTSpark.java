/*
 * Converts a file of RDF triple lines into an HDT file with Spark, in three stages that share one
 * Spark context. A background thread builds four dictionary sections (shared, subject, predicate,
 * object), writes them under the output path and reloads them into a shared map. A second
 * background thread waits for that, encodes every triple as three numeric codes and writes them as
 * triples.dat. The main thread streams the header, dictionary and triples into a local output.hdt.
 * The threads coordinate through one lock, one condition and two ready flags, and environment
 * variables choose which stages run and how data is partitioned, cached and joined.
 */
package com.ixravik.hdt;

import com.ixravik.hdt.impl.DictEntry;
import com.ixravik.hdt.impl.Triple;
import com.ixravik.hdt.impl.spark.SparkBitMapTriples;
import com.ixravik.hdt.impl.spark.SparkDictSection;
import com.ixravik.hdt.impl.spark.SparkFourSectionDictionary;
import com.ixravik.hdt.spark.MutablePrimitive;
import com.ixravik.hdt.spark.Stats;
import com.ixravik.hdt.spark.StatsAccumulator;
import com.hadoop.mapreduce.LzoTextInputFormat;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.rdfhdt.hdt.hdt.HDT;
import org.rdfhdt.hdt.hdt.HDTManager;
import org.rdfhdt.hdt.header.Header;
import org.rdfhdt.hdt.header.HeaderFactory;
import org.rdfhdt.hdt.options.ControlInfo;
import org.rdfhdt.hdt.options.ControlInformation;
import org.rdfhdt.hdt.options.HDTSpecification;
import org.rdfhdt.hdt.triples.IteratorTripleString;
import org.rdfhdt.hdt.triples.TripleString;

import scala.Tuple2;

public class HDTSpark {
	/**
	 * Returns the variable's value, or defaultValue only when the variable is unset. Callers
	 * compare flags against "1", so any other value, including "true", turns a flag off.
	 */
	public static String getEnvParam(String envFlag, String defaultValue) {
		String envFlagValue = System.getenv(envFlag);
		if(envFlagValue == null)
			return defaultValue;

		return envFlagValue;
	}
	
	/**
	 * Runs the whole pipeline. The JVM ends with status 0 when every stage finishes, and with
	 * status 1 on missing arguments or when a background stage throws.
	 */
	public static void main(String[] args) throws Exception {
		//Environment variable parameters (default values; for settings override using the environment variable)
		boolean debugMode = "1".equals(getEnvParam("DEBUG", "0"));		//0: Only final tables; 1: All intermediate tables
		// A stage that is switched off expects its outputs from an earlier run under the same
		// output path. The dictionary thread always reloads the sections, the HDT step reads
		// triples.dat, and the test reads output.hdt.
		boolean generateDict = "1".equals(getEnvParam("GENERATE_DICT", "1"));
		boolean encodeTriples = "1".equals(getEnvParam("ENCODE_TRIPLES", "1"));
		boolean generateHDT = "1".equals(getEnvParam("GENERATE_HDT", "1"));
		boolean testHDT = "1".equals(getEnvParam("TEST_HDT", "0"));
		String outputFormat = getEnvParam("FORMAT", "parquet");			//Spark Dataframe Format (text, json, csv, jdbc, parquet)

		// CACHE and PERSIST act on the parsed input only together with CACHE_INPUT, and CACHE wins
		// if both are set. PERSIST alone also persists the intermediate distinct sets in
		// generateDictionary.
		boolean doCache = "1".equals(getEnvParam("CACHE", "0"));
		boolean doPersist = "1".equals(getEnvParam("PERSIST", "0"));

		boolean doRepartition = "1".equals(getEnvParam("REPARTITION", "1"));
		boolean cacheInput = "1".equals(getEnvParam("CACHE_INPUT", "0"));
		// A value above 0 fixes both shuffle and default parallelism. -1 makes the count derive
		// from the input size further down. Other values leave Spark's defaults.
		int numPartitions = Integer.parseInt(getEnvParam("NUM_PARTITIONS", "-1"));		//-1: derived from the number of input lines
		// A value above 0 range-partitions every written table into that many sorted parts.
		// Otherwise each table is written with whatever partitioning it has.
		int outputParts = Integer.parseInt(getEnvParam("NUM_OUTPUT_PARTS", "-1"));

		// One lock guards both flags, and the condition is signalled each time a flag turns true.
		// Every waiter loops on its own flag, so a wakeup meant for the other flag sends it back
		// to wait.
		Lock lock = new ReentrantLock();
		Condition backgroundOperation = lock.newCondition();
		MutablePrimitive<Boolean> dictionaryReady = new MutablePrimitive<>(false);
		MutablePrimitive<Boolean> triplesReady = new MutablePrimitive<>(false);

		// valueOf throws IllegalArgumentException for a name that is not a JoinMethod constant,
		// and it does so before any Spark context exists.
		JoinMethod joinMethod = JoinMethod.valueOf(getEnvParam("JOIN_METHOD", "JOIN_DATAFRAMES"));	

		//Input - Output
		boolean standAlone = false;
		String inputPath = null;
		String outPath = null;

		// The first two arguments that do not start with -- become input and output. Other --
		// options and any further paths are ignored.
		for(String arg: args) {
			if(arg.equalsIgnoreCase("--standalone")) {
				standAlone = true;
			} else if(!arg.startsWith("--")) {
				if(inputPath == null) {
					inputPath = arg;
				} else if(outPath == null) {
					outPath = arg;
				}
			}
		}

		if(inputPath == null || outPath == null) {
			System.err.println("Uso: java -jar <jar> [--standalone] <inputFile> <outputFile>");
			System.err.println("	Example: java hdt-spark.jar hdfs://user/user1/input.dsv hdfs://user/user1/output.dsv");
			System.exit(1);
		}

		System.out.println(String.format("HDT-SPARK processing %s", inputPath));

		// The trailing slash lets file names be appended directly, so out becomes out/ and the
		// subject section is read from out/su.dict.
		String outputPath = outPath.endsWith("/") ? outPath : (outPath + "/");

		//Spark Context Setup
		SparkConf conf=new SparkConf().setAppName("HDT-SPARK");
		// These keys only take effect because they are set on the configuration before the context
		// is created from it.
		if(numPartitions > 0) {
			conf.set("spark.sql.shuffle.partitions", Integer.toString(numPartitions));
			conf.set("spark.default.parallelism", Integer.toString(numPartitions));
		}
		
		// The local master runs a single worker thread inside the driver JVM.
		if(standAlone) // Execution mode: StandAlone (without client)
			conf.setMaster("local");
		
		//Spark context and global statistics accumulators
		JavaSparkContext jsc=new JavaSparkContext(conf);
		SQLContext sqlContext = new SQLContext(jsc);

		//Stats Variables
		Map<String, Stats> datasetStats = new ConcurrentHashMap<>();
		// The accumulators gather positions and key lengths on executors. Registering them by name
		// lets Spark merge task updates back into the driver, and their values are put into
		// datasetStats after each stage.
		StatsAccumulator tripleStats = new StatsAccumulator();
		StatsAccumulator subjStats = new StatsAccumulator();
		StatsAccumulator predStats = new StatsAccumulator();
		StatsAccumulator objStats = new StatsAccumulator();
		StatsAccumulator soStats = new StatsAccumulator();
		StatsAccumulator subjKeyStats = new StatsAccumulator();
		StatsAccumulator predKeyStats = new StatsAccumulator();
		StatsAccumulator objKeyStats = new StatsAccumulator();
		StatsAccumulator soKeyStats = new StatsAccumulator();
		jsc.sc().register(tripleStats, "tripleStats");
		jsc.sc().register(subjStats, "subjStats");
		jsc.sc().register(predStats, "predStats");
		jsc.sc().register(objStats, "objStats");
		jsc.sc().register(soStats, "soStats");
		jsc.sc().register(subjKeyStats, "subjKeyStats");
		jsc.sc().register(predKeyStats, "predKeyStats");
		jsc.sc().register(objKeyStats, "objKeyStats");
		jsc.sc().register(soKeyStats, "soKeyStats");
		
		//Conf (regarding used codecs)
		Configuration jobConf = jsc.hadoopConfiguration();
		// Lists the codecs Hadoop may pick by file extension to decompress the input, LZO among
		// them.
		jobConf.set("io.compression.codecs", "org.apache.hadoop.io.compress.DefaultCodec,org.apache.hadoop.io.compress.GzipCodec,org.apache.hadoop.io.compress.BZip2Codec,com.hadoop.compression.lzo.LzoCodec,com.hadoop.compression.lzo.LzopCodec,org.apache.hadoop.io.compress.SnappyCodec");
		jobConf.set("io.compression.codec.lzo.class", "com.hadoop.compression.lzo.LzopCodec");

		// These values are only used in the log lines below, and the defaults apply when the keys
		// are absent from the configuration.
		int numExecutors = jsc.getConf().getInt("spark.executor.instances", 10);
		int numCores = jsc.getConf().getInt("spark.executor.cores", 4);
		int replicationFactor = jsc.getConf().getInt("spark.hadoop.dfs.replication", 1);

		//Input RDD
		JavaPairRDD<LongWritable, Text> input = jsc.newAPIHadoopFile(inputPath, (Class<? extends TextInputFormat>) (inputPath.endsWith(".lzo") ? LzoTextInputFormat.class : TextInputFormat.class), LongWritable.class, Text.class, jobConf);	
		if(numPartitions == -1) {
			// Counting the input lines reads the whole input once before any processing.
			long numLines = input.count();
			// Integer division gives one partition per full 4451696 lines, clamped to 1..500.
			// 1,000,000 lines gives 0 and so 1, 20,000,000 lines gives 4, and 500 times the
			// divisor or more gives 500.
			numPartitions = (int) Math.min(500, Math.max(numLines / 4451696, 1));	// Between 1 and 500, depending on the number of input lines
			// Changing the number of partitions
			System.out.println(String.format("Job distribution details:\n\tNumExecutors = %d\n\tNumCores = %d\n\tReplicationFactor = %d\n\t---\n\tNumTuples = %d\n\tNumPartitions = %d", 
				numExecutors, numCores, replicationFactor,
				numLines, numPartitions));			
		} else if(doRepartition) {
			// With a count set in advance the input is never counted, so the line total is shown
			// as N/A.
			System.out.println(String.format("Job distribution details:\n\tNumExecutors = %d\n\tNumCores = %d\n\tReplicationFactor = %d\n\t---\n\tNumTuples = N/A\n\tNumPartitions = %d", 
				numExecutors, numCores, replicationFactor,
				numPartitions));			
		} else {
			//As dictated by the input
			System.out.println(String.format("Job distribution details:\n\tNumExecutors = %d\n\tNumCores = %d\n\tReplicationFactor = %d\n\t---\n\tNumTuples = N/A\n\tNumPartitions = N/A", 
				numExecutors, numCores, replicationFactor,
				numPartitions));
		}

		//
		//Create the Triple RDD (converting text lines to triples)
		//Triple is shared between both dictionary and Triples encoder
		JavaRDD<Triple> tripleRDD;

		// Blank lines and comments hold no triple.
		JavaRDD<Text> lines = input.values().filter(new Function<Text, Boolean>() {
			@Override
			public Boolean call(Text t) throws Exception {
				// Trimming first means whitespace-only lines and indented comment lines are
				// dropped as well.
				String line = t.toString().trim();
				return !line.isEmpty() && !line.startsWith("#");
			}
		});

		// COGROUP rebuilds each triple from its three codes by row index, so every triple line
		// carries a unique 0-based index. The other methods encode the triple object directly and
		// need none.
		if(joinMethod == JoinMethod.COGROUP) {
			// zipWithIndex numbers the filtered lines in partition order, contiguously from 0.
			// With more than one partition it runs an extra job to size the partitions.
			tripleRDD = lines.zipWithIndex().map(new Function<Tuple2<Text, Long>, Triple>() {
				@Override
				public Triple call(Tuple2<Text, Long> t) throws Exception {
					TripleString ts = new TripleString();
					// Parses one line into subject, predicate and object. The three terms are kept
					// as plain strings so they can be matched against dictionary keys.
					ts.read(t._1.toString());
					Triple result = new Triple(ts.getSubject().toString(), ts.getPredicate().toString(), ts.getObject().toString());
					result.setIndex(t._2);
					return result;
				}
			});
		} else {
			tripleRDD = lines.map(new Function<Text, Triple>() {
				@Override
				public Triple call(Text t) throws Exception {
					TripleString ts = new TripleString();
					ts.read(t.toString());
					Triple result = new Triple(ts.getSubject().toString(), ts.getPredicate().toString(), ts.getObject().toString());
					return result;
				}
			});
		}

		if(doRepartition && numPartitions > 1) {
			// coalesce without shuffle can only merge partitions, so asking for more partitions
			// than exist leaves the partitioning unchanged.
			tripleRDD = tripleRDD.coalesce(numPartitions, false);
		}

		//Cache Input (if requested)
		if(cacheInput)
		{
			if(doCache) {
				tripleRDD = tripleRDD.cache();
			} else if(doPersist) {
				tripleRDD = tripleRDD.persist(StorageLevel.MEMORY_AND_DISK_2());
			}
		}

		//Non-final variable input
		final JavaRDD<Triple> fTripleRDD = tripleRDD;
		// Effectively final copies let the anonymous thread classes below capture these values.
		final int nparts = numPartitions;

		// A plain HashMap shared by three threads. The dictionary thread fills it before setting
		// dictionaryReady under the lock, and readers only touch it after seeing that flag under
		// the same lock, so every put must stay ahead of the flag. datasetStats is a concurrent map,
		// since the main thread reads it after dictionaryReady alone while the encoder thread may
		// still put tripleStats in it.
		Map<String, Dataset<Row>> dict = new HashMap<>();

		//
		//Dictionary generation (background thread)
		new Thread() {
			// This thread always reloads the four sections from outputPath. With GENERATE_DICT
			// other than 1, so.dict, su.dict, ob.dict and pr.dict must already exist there from an
			// earlier run. A failure while generating or reloading them ends the whole JVM.
			public void run() {
				//Dictionary generation
				if(generateDict) {
					try {
						generateDictionary(outputParts, fTripleRDD, doRepartition, nparts, doCache, doPersist, soStats, 
								soKeyStats, subjStats, subjKeyStats, predStats, predKeyStats, objStats, objKeyStats,
								sqlContext, outputFormat, outputPath, datasetStats);
					} catch(Exception ex) {
						ex.printStackTrace(System.err);
						System.exit(1);
					}
				}

				//Dictionary load in memory
				System.out.println("Loading dictionary...");
				// The schema matches the key/value rows that generateDictionary writes, so nothing
				// is inferred. load only records the source, and the files are read when a later
				// action runs on these Datasets.
				StructType schema = new StructType()
						.add("key", "STRING", true)
						.add("value", "LONG", true);
				try {
					dict.put("so", sqlContext.read().format(outputFormat).schema(schema).load(outputPath + "so.dict"));
					dict.put("su", sqlContext.read().format(outputFormat).schema(schema).load(outputPath + "su.dict"));
					dict.put("ob", sqlContext.read().format(outputFormat).schema(schema).load(outputPath + "ob.dict"));
					dict.put("pr", sqlContext.read().format(outputFormat).schema(schema).load(outputPath + "pr.dict"));
				} catch(Exception ex) {
					ex.printStackTrace(System.err);
					System.exit(1);
				}

				// show is an action, so debug mode reads up to ten rows of each section here,
				// before the flag is set.
				if(debugMode) {
					System.out.println("SO:");
					dict.get("so").show(10);
					System.out.println("SU:");
					dict.get("su").show(10);
					System.out.println("PR:");
					dict.get("pr").show(10);
					System.out.println("OB:");
					dict.get("ob").show(10);
				}
				System.out.println("Dictionary loaded");
				// The flag is set under the lock and all waiters are signalled, which wakes both
				// the encoder thread and the main thread if they wait.
				lock.lock();
				try {
					dictionaryReady.set(true);
					backgroundOperation.signalAll();
				} finally {
					lock.unlock();
				}
			}
		}.start();

		//
		//Triple Processing (background thread)
		//Wait for dictionary (if needed)
		if(encodeTriples) {
			new Thread() {
				public void run() {
					System.out.println("Encoding triples [Waiting for dictionary job]...");
					lock.lock();
					try {
						// The loop re-checks the flag, since await can return without the flag
						// having changed.
						while(!dictionaryReady.get())
							backgroundOperation.await();
					} catch(Exception ex) {
						ex.printStackTrace(System.err);
						System.exit(1);
					} finally {
						lock.unlock();
					}
					System.out.println("Encoding triples...");
					// Any exception from encoding ends the JVM, so triplesReady is set only after
					// triples.dat has been written in full.
					try {
						encodeTriples(outputParts, joinMethod, sqlContext, fTripleRDD, datasetStats, dict, tripleStats, outputFormat, outputPath, jsc);
					} catch(Exception ex) {
						ex.printStackTrace(System.err);
						System.exit(1);
					}

					System.out.println("Triples encoded");
					lock.lock();
					try {
						triplesReady.set(true);
						backgroundOperation.signalAll();
					} finally {
						lock.unlock();
					}
				}
			}.start();
		} else {
			// Without encoding, the triples stage counts as done at once, and the HDT step then
			// reads a triples.dat left by an earlier run.
			lock.lock();
			try {
				triplesReady.set(true);
				backgroundOperation.signalAll();
			} finally {
				lock.unlock();
			}
		}

		//
		//Build HDT (main thread)
		if(generateHDT) {
			// These three timers feed the summary line: header, dictionary and triples. Time spent
			// waiting on the background threads is excluded because t1 is reset after each wait.
			long tHeader = 0, tDict = 0, tTriples = 0;
			long t1 = System.currentTimeMillis();
			//Prepare Dataframe schemas
			StructType schema = new StructType()
					.add("sCod", "LONG", true)
					.add("pCod", "LONG", true)
					.add("oCod", "LONG", true)
					.add("rn", "LONG", true);

			//Create HDT
			HDTSpecification spec = new HDTSpecification();
			Header header = HeaderFactory.createHeader(spec);

			//Output stream
			OutputStream output = new FileOutputStream("output.hdt");
			//Start writing parts
			ControlInfo ci = new ControlInformation();
			// One ControlInfo is cleared and reused for each part, so no field set for one part
			// leaks into the next.
			ci.clear();
			ci.setType(ControlInfo.Type.GLOBAL);
			ci.setFormat("<http://purl.org/HDT/hdt#HDTv1>");
			// The global block is written before any wait, so it opens the file ahead of the
			// header, dictionary and triples parts.
			ci.save(output);
			tHeader = System.currentTimeMillis() - t1;


			//
			//Generate Dictionary
			//Dictionary load in memory
			System.out.println("Generating HDT [Waiting for dictionary job]...");
			lock.lock();
			try {
				while(!dictionaryReady.get())
					backgroundOperation.await();
			} finally {
				lock.unlock();
			}

			t1 = System.currentTimeMillis();
			// select fixes the column order to key, value for the section readers.
			Dataset<Row> so = dict.get("so").select("key", "value");
			Dataset<Row> su = dict.get("su").select("key", "value");
			Dataset<Row> pr = dict.get("pr").select("key", "value");
			Dataset<Row> ob = dict.get("ob").select("key", "value");

			if(debugMode) {
				System.out.println("SO:");
				so.orderBy(so.col("value").asc()).show(10);
				System.out.println("SU:");
				su.orderBy(su.col("value").asc()).show(10);
				System.out.println("PR:");
				pr.orderBy(pr.col("value").asc()).show(10);
				System.out.println("OB:");
				ob.orderBy(ob.col("value").asc()).show(10);
			}

			// Each section gets both its directory path and its loaded Dataset. The Shared section
			// is built from so.dict.
			SparkDictSection s = new SparkDictSection(spec, "Subject", jsc.hadoopConfiguration(), outputPath + "su.dict", su);
			SparkDictSection p = new SparkDictSection(spec, "Predicate", jsc.hadoopConfiguration(), outputPath + "pr.dict", pr);
			SparkDictSection o = new SparkDictSection(spec, "Object", jsc.hadoopConfiguration(), outputPath + "ob.dict", ob);
			SparkDictSection sh = new SparkDictSection(spec, "Shared", jsc.hadoopConfiguration(), outputPath + "so.dict", so);
			SparkFourSectionDictionary dictionary = new SparkFourSectionDictionary(spec, s, p, o, sh);

			// The header is filled from the loaded dictionary and only then saved. It therefore
			// precedes the dictionary in the file while still describing it.
			dictionary.loadFromSpark(null, datasetStats);
			dictionary.populateHeader(header, "_:dictionary");

			System.out.println("	Processing Header");

			//Writting header
			ci.clear();
			ci.setType(ControlInfo.Type.HEADER);
			header.save(output, ci, null);

			//Writting dictionary
			System.out.println("	Processing Dictionary");
			ci.clear();
			ci.setType(ControlInfo.Type.DICTIONARY);
			dictionary.save(output, ci, null);
			tDict = System.currentTimeMillis() - t1;

			//
			//Encoded Triples
			//Wait for triples processing (if needed)
			System.out.println("Generating HDT [Waiting for triples job]...");
			// The triples are read only once the encoder thread has finished writing triples.dat,
			// or straight away when encoding is switched off.
			lock.lock();
			try {
				while(!triplesReady.get())
					backgroundOperation.await();
			} finally {
				lock.unlock();
			}

			t1 = System.currentTimeMillis();
			//Load Encoded Triples from disk
			System.out.println("	Processing Triples");
			// Read with a fixed schema, just as the dictionary sections are.
			Dataset<Row> dfEncTriples = sqlContext.read().format(outputFormat).schema(schema).load(outputPath + "triples.dat");

			SparkBitMapTriples triples = new SparkBitMapTriples(spec, jsc.hadoopConfiguration(), outputPath + "triples.dat", dfEncTriples);
			ci.clear();
			ci.setType(ControlInfo.Type.TRIPLES);
			triples.load(null, datasetStats);
			// The triples part is written last, after the dictionary, matching the order of the
			// earlier parts.
			triples.save(output, ci, null);
			output.close();
			tTriples = System.currentTimeMillis() - t1;
			System.out.println(String.format("	HDT serialized in %.03f secs (%.03f + %.03f + %.03f).", (tHeader + tDict + tTriples) / 1000.0, tHeader / 1000.0, tDict / 1000.0, tTriples / 1000.0));
		}

		if(testHDT) {
			System.out.println("Testing HDT...");
			long t1 = System.currentTimeMillis();
			// Reads back the local output.hdt, so the file must exist from this run or an earlier
			// one. The search with three null terms iterates over all triples.
			HDT hdt = HDTManager.loadHDT("output.hdt", null);
			IteratorTripleString it = hdt.search(null, null, null);
			int num = 0;
			System.out.println("	Sample dump:");
			while(it.hasNext()) {
				TripleString st = it.next();
				System.err.println(String.format("	%s", st));
				// num++ compares before incrementing, so up to eleven triples are printed, for num
				// 0 through 10. They go to System.err.
				if(num++ == 10)
					break;
			}
			long tdiff = System.currentTimeMillis() - t1;
			System.out.println(String.format("	HDT tested in %.03f secs.", tdiff / 1000.0f));
		}
		// The background jobs run to their end before the context is closed, with or without HDT.
		lock.lock();
		try {
			// A failing background stage calls System.exit itself, so this wait only ever returns
			// when both stages have set their flags.
			while(!dictionaryReady.get() || !triplesReady.get())
				backgroundOperation.await();
		} finally {
			lock.unlock();
		}
		//
		//Closing context
		System.out.println("Stopping context");
		jsc.stop();
		System.out.println("Completed");
		// Ends the JVM at once, whatever thread is still alive.
		System.exit(0);
	}

	/**
	 * Turns every triple into (sCod, pCod, oCod) with the chosen join strategy, sorts by the three
	 * codes, numbers the rows and writes triples.dat. dict must already hold all four sections. A
	 * joinMethod other than the three handled here writes nothing and stores no tripleStats.
	 */
	private static void encodeTriples(int outputParts, JoinMethod joinMethod, SQLContext sqlContext, JavaRDD<Triple> tripleRDD, Map<String, Stats> datasetStats, 
			Map<String, Dataset<Row>> dict, StatsAccumulator tripleStats, String outputFormat, String outputPath, JavaSparkContext jsc) {
		if(joinMethod == JoinMethod.JOIN_DATAFRAMES) {
			System.out.println("Encoding triples with JOIN_DATAFRAMES...");
			long t1 = System.currentTimeMillis();
			
			//Dictionary Encoding
			Dataset<Row> tripleDF = sqlContext.createDataFrame(tripleRDD, Triple.class);

			// soOffset is 1 plus the soStats count when generateDictionary stored it in this run.
			// Otherwise it is 1 plus the number of rows in so.
			Long soOffset = 1L;		// IDs start at 1
			if(datasetStats.containsKey("soStats"))
				soOffset += datasetStats.get("soStats").getCount();
			else
				soOffset += dict.get("so").count();

			// Offset: SO segment + 1
			// 1. We have the ids of the FS (dict) in the form of FSf DF (f = {object, predicate, subject})
			Dataset<Row> so = dict.get("so").withColumn("value2", dict.get("so").col("value").plus(1)).drop("value").withColumnRenamed("value2", "value");
			// Shared values move up by 1, and subject-only and object-only values move up by
			// soOffset. With shared b=0 and c=1 and soOffset 3, b becomes 1 and c becomes 2,
			// subject-only a=0 becomes 3, and object-only d=0 also becomes 3. Predicates are
			// numbered from 1 on their own.
			Dataset<Row> su = dict.get("su").withColumn("value2", dict.get("su").col("value").plus(soOffset)).drop("value").withColumnRenamed("value2", "value");
			Dataset<Row> pr = dict.get("pr").withColumn("value2", dict.get("pr").col("value").plus(1)).drop("value").withColumnRenamed("value2", "value");
			Dataset<Row> ob = dict.get("ob").withColumn("value2", dict.get("ob").col("value").plus(soOffset)).drop("value").withColumnRenamed("value2", "value");

			// A subject can sit in su or in so, so the subject lookup table, and likewise the
			// object one, covers both sections.
			su = su.union(so);
			ob = ob.union(so);

			// 2. Tripset set become: TS(S, P, O)
			// 3. TS.Join(SU)
			Dataset<Row> df1 = tripleDF
					.drop("sCod").join(su, tripleDF.col("subject").equalTo(su.col("key"))).withColumnRenamed("value", "sCod")
					.drop("subject").drop("key").drop("value");

			// 4. TS.Join(OB)
			Dataset<Row> df2 = df1
					.drop("oCod").join(ob, tripleDF.col("object").equalTo(ob.col("key"))).withColumnRenamed("value", "oCod")
					.drop("object").drop("key").drop("value");

			// 5. TS.Join(PR)
			Dataset<Row> df3 = df2
					.drop("pCod").join(pr, tripleDF.col("predicate").equalTo(pr.col("key"))).withColumnRenamed("value", "pCod")
					.drop("predicate").drop("key").drop("value");

			// The three joins above are inner joins, so a triple keeps its row only when all three
			// of its terms are found. Each join drops the matched string and key columns, so the
			// next join sees a single value column to rename.
			Dataset<Row> dfResult = df3;

			// Generating sorted file
			StructType schema = new StructType()
					.add("sCod", "LONG", false)
					.add("pCod", "LONG", false)
					.add("oCod", "LONG", false)
					.add("rn", "LONG", false);

			// zipWithIndex runs after the global sort, so rn is each triple's 0-based position in
			// (sCod, pCod, oCod) order. With NUM_OUTPUT_PARTS the parts are ranges of rn, each
			// sorted, so that order holds across them.
			JavaRDD<Row> rdd = dfResult
					.select("sCod", "pCod", "oCod")
					.orderBy(dfResult.col("sCod").asc(), dfResult.col("pCod").asc(), dfResult.col("oCod").asc())
					.toJavaRDD()
					.zipWithIndex()
					.map(new Function<Tuple2<Row, Long>, Row>() {
						@Override
						public Row call(Tuple2<Row, Long> t1) throws Exception {
							// Adds one Stats(1) entry for each row that passes through this map.
							// The total is read only after the write action below has run the map.
							tripleStats.add(new Stats(1));
							// The row keeps the code order from the sort and appends rn as the
							// fourth column, matching schema.
							return RowFactory.create(t1._1.getLong(0), t1._1.getLong(1), t1._1.getLong(2), t1._2);
						}
					});

			dfResult = sqlContext.createDataFrame(rdd.rdd(), schema);

			//Write output file (encoded triples)
			if(outputParts > 0)
				dfResult = dfResult.persist().repartitionByRange(outputParts, dfResult.col("rn").asc()).sortWithinPartitions(dfResult.col("rn").asc());
			// Only the three codes are written, and rn serves only for range partitioning.
			// Overwrite replaces any triples.dat from an earlier run.
			dfResult
					.select("sCod", "pCod", "oCod")
					.write()
					.mode(SaveMode.Overwrite)
					.format(outputFormat)
					.save(outputPath + "triples.dat");
			// Stored under tripleStats in the shared map that the main thread later passes to the
			// triples loader.
			datasetStats.put("tripleStats", tripleStats.value());

			//Show statistics
			long tdiff = System.currentTimeMillis() - t1;

			System.out.println(String.format("	%d triples encoded in %.03f secs.", tripleStats.value().getCount(), tdiff / 1000.0f));
		} else if(joinMethod == JoinMethod.COGROUP) {
			System.out.println("Encoding triples with COGROUP...");
			long t1 = System.currentTimeMillis();

			// The code offsets here are the same as in the JOIN_DATAFRAMES branch.
			Long soOffset = 1L;		// IDs start at 1
			if(datasetStats.containsKey("soStats"))
				soOffset += datasetStats.get("soStats").getCount();
			else
				soOffset += dict.get("so").count();

			// Offset: SO segment + 1
			// 1. We have the ids of the FS (dict) in the form of FSf DF (f = {object, predicate, subject})
			Dataset<Row> so = dict.get("so").withColumn("value2", dict.get("so").col("value").plus(1)).drop("value").withColumnRenamed("value2", "value");
			Dataset<Row> su = dict.get("su").withColumn("value2", dict.get("su").col("value").plus(soOffset)).drop("value").withColumnRenamed("value2", "value");
			Dataset<Row> pr = dict.get("pr").withColumn("value2", dict.get("pr").col("value").plus(1)).drop("value").withColumnRenamed("value2", "value");
			Dataset<Row> ob = dict.get("ob").withColumn("value2", dict.get("ob").col("value").plus(soOffset)).drop("value").withColumnRenamed("value2", "value");

			su = su.union(so);
			ob = ob.union(so);
			// After the shift each row is (key, value), because value2 is appended after key and
			// then renamed. So index 0 is the term and index 1 its code.
			JavaPairRDD<String, Long> suRDD = su.javaRDD().mapToPair(new PairFunction<Row, String, Long>() {
				@Override public Tuple2<String, Long> call(Row t) throws Exception { return new Tuple2<String, Long>(t.getString(0), t.getLong(1)); }
			});
			JavaPairRDD<String, Long> prRDD = pr.javaRDD().mapToPair(new PairFunction<Row, String, Long>() {
				@Override public Tuple2<String, Long> call(Row t) throws Exception { return new Tuple2<String, Long>(t.getString(0), t.getLong(1)); }
			});
			JavaPairRDD<String, Long> obRDD = ob.javaRDD().mapToPair(new PairFunction<Row, String, Long>() {
				@Override public Tuple2<String, Long> call(Row t) throws Exception { return new Tuple2<String, Long>(t.getString(0), t.getLong(1)); }
			});

			// Each triple yields one (term, row index) pair per position. The indexes come from
			// the zipWithIndex in main, which runs only for COGROUP.
			JavaPairRDD<String, Long> rs = tripleRDD.mapToPair(new PairFunction<Triple, String, Long>() {
				@Override public Tuple2<String, Long> call(Triple t) throws Exception { return new Tuple2<String, Long>(t.getSubject(), t.getIndex()); }
			});
			JavaPairRDD<String, Long> rp = tripleRDD.mapToPair(new PairFunction<Triple, String, Long>() {
				@Override public Tuple2<String, Long> call(Triple t) throws Exception { return new Tuple2<String, Long>(t.getPredicate(), t.getIndex()); }
			});
			JavaPairRDD<String, Long> ro = tripleRDD.mapToPair(new PairFunction<Triple, String, Long>() {
				@Override public Tuple2<String, Long> call(Triple t) throws Exception { return new Tuple2<String, Long>(t.getObject(), t.getIndex()); }
			});

			// cogroup gathers, for each term, its dictionary codes and the indexes of the rows
			// that use it. A term used by no row has an empty second group and yields nothing
			// below.
			JavaPairRDD<String, Tuple2<Iterable<Long>, Iterable<Long>>> senc = suRDD.cogroup(rs);
			JavaPairRDD<String, Tuple2<Iterable<Long>, Iterable<Long>>> penc = prRDD.cogroup(rp);
			JavaPairRDD<String, Tuple2<Iterable<Long>, Iterable<Long>>> oenc = obRDD.cogroup(ro);

			// Inverts the grouping to (row index, code). A term with one code that is used by rows
			// 5 and 9 emits (5, code) and (9, code).
			JavaPairRDD<Long, Long> senc2 = senc.values().flatMapToPair(new PairFlatMapFunction<Tuple2<Iterable<Long>, Iterable<Long>>, Long, Long>() {
				@Override public Iterator<Tuple2<Long, Long>> call(Tuple2<Iterable<Long>, Iterable<Long>> tuple) throws Exception {
					ArrayList<Tuple2<Long, Long>> t = new ArrayList<Tuple2<Long, Long>>();
					for(Long code: tuple._1)
						for(Long rowId: tuple._2)
							t.add(new Tuple2<Long, Long>(rowId, code));
					return t.iterator();
				}
			});
			JavaPairRDD<Long, Long> penc2 = penc.values().flatMapToPair(new PairFlatMapFunction<Tuple2<Iterable<Long>, Iterable<Long>>, Long, Long>() {
				@Override public Iterator<Tuple2<Long, Long>> call(Tuple2<Iterable<Long>, Iterable<Long>> tuple) throws Exception {
					ArrayList<Tuple2<Long, Long>> t = new ArrayList<Tuple2<Long, Long>>();
					for(Long code: tuple._1)
						for(Long rowId: tuple._2)
							t.add(new Tuple2<Long, Long>(rowId, code));
					return t.iterator();
				}
			});
			JavaPairRDD<Long, Long> oenc2 = oenc.values().flatMapToPair(new PairFlatMapFunction<Tuple2<Iterable<Long>, Iterable<Long>>, Long, Long>() {
				@Override public Iterator<Tuple2<Long, Long>> call(Tuple2<Iterable<Long>, Iterable<Long>> tuple) throws Exception {
					ArrayList<Tuple2<Long, Long>> t = new ArrayList<Tuple2<Long, Long>>();
					for(Long code: tuple._1)
						for(Long rowId: tuple._2)
							t.add(new Tuple2<Long, Long>(rowId, code));
					return t.iterator();
				}
			});

			// Cogrouping by row index twice gives each triple a one-element group holding its
			// subject-code and predicate-code groups, next to its object-code group.
			JavaRDD<Triple> encodedRDD = senc2.cogroup(penc2).cogroup(oenc2).map(
				new Function<Tuple2<Long, Tuple2<Iterable<Tuple2<Iterable<Long>, Iterable<Long>>>, Iterable<Long>>>, Triple>() {
					@Override
					public Triple call(Tuple2<Long, Tuple2<Iterable<Tuple2<Iterable<Long>, Iterable<Long>>>, Iterable<Long>>> tuple) throws Exception {
						Triple triple = new Triple();
						triple.setIndex(tuple._1);
						// The first element of each group is taken as that position's code.
						Tuple2<Iterable<Long>, Iterable<Long>> spIt = tuple._2._1.iterator().next();
						triple.setsCod(spIt._1.iterator().next());
						triple.setpCod(spIt._2.iterator().next());
						triple.setoCod(tuple._2._2.iterator().next());
						return triple;
					}
				});
			// Now let's abandon RDD and get back to the Dataset world!
			Dataset<Row> dfResult = sqlContext.createDataFrame(encodedRDD.rdd(), Triple.class);

			// Generating sorted file
			StructType schema = new StructType()
					.add("sCod", "LONG", false)
					.add("pCod", "LONG", false)
					.add("oCod", "LONG", false)
					.add("rn", "LONG", false);

			// From here on, the sort, numbering, stats and write repeat the JOIN_DATAFRAMES steps.
			JavaRDD<Row> rdd = dfResult
					.select("sCod", "pCod", "oCod")
					.orderBy(dfResult.col("sCod").asc(), dfResult.col("pCod").asc(), dfResult.col("oCod").asc())
					.toJavaRDD()
					.zipWithIndex()
					.map(new Function<Tuple2<Row, Long>, Row>() {
						@Override
						public Row call(Tuple2<Row, Long> t1) throws Exception {
							tripleStats.add(new Stats(1));
							return RowFactory.create(t1._1.getLong(0), t1._1.getLong(1), t1._1.getLong(2), t1._2);
						}
					});

			dfResult = sqlContext.createDataFrame(rdd.rdd(), schema);

			// Write the output file
			if(outputParts > 0)
				dfResult = dfResult.persist().repartitionByRange(outputParts, dfResult.col("rn").asc()).sortWithinPartitions(dfResult.col("rn").asc());
			dfResult
					.select("sCod", "pCod", "oCod")
					.write()
					.mode(SaveMode.Overwrite)
					.format(outputFormat)
					.save(outputPath + "triples.dat");
			datasetStats.put("tripleStats", tripleStats.value());

			//Show statistics
			long tdiff = System.currentTimeMillis() - t1;
			System.out.println(String.format("	%d triples encoded in %.03f secs.", tripleStats.value().getCount(), tdiff / 1000.0f));
		} else if(joinMethod == JoinMethod.BROADCAST_MATERIALIZED) {
			System.out.println("Encoding triples with BROADCAST_MATERIALIZED...");
			long t1 = System.currentTimeMillis();
			//Dictionary Encoding
			Long soOffset = 1L;		// IDs start at 1
			if(datasetStats.containsKey("soStats"))
				soOffset += datasetStats.get("soStats").getCount();
			else
				soOffset += dict.get("so").count();

			// Offset: SO segment + 1
			// 1. We have the ids of the FS (dict) in the form of FSf DF (f = {object, predicate, subject})
			Dataset<Row> so = dict.get("so").withColumn("value2", dict.get("so").col("value").plus(1)).drop("value").withColumnRenamed("value2", "value");
			Dataset<Row> su = dict.get("su").withColumn("value2", dict.get("su").col("value").plus(soOffset)).drop("value").withColumnRenamed("value2", "value");
			Dataset<Row> pr = dict.get("pr").withColumn("value2", dict.get("pr").col("value").plus(1)).drop("value").withColumnRenamed("value2", "value");
			Dataset<Row> ob = dict.get("ob").withColumn("value2", dict.get("ob").col("value").plus(soOffset)).drop("value").withColumnRenamed("value2", "value");

			su = su.union(so);
			ob = ob.union(so);

			JavaPairRDD<String, Long> suRDD = su.javaRDD().mapToPair(new PairFunction<Row, String, Long>() {
				@Override public Tuple2<String, Long> call(Row t) throws Exception { return new Tuple2<String, Long>(t.getString(0), t.getLong(1)); }
			});
			JavaPairRDD<String, Long> prRDD = pr.javaRDD().mapToPair(new PairFunction<Row, String, Long>() {
				@Override public Tuple2<String, Long> call(Row t) throws Exception { return new Tuple2<String, Long>(t.getString(0), t.getLong(1)); }
			});
			JavaPairRDD<String, Long> obRDD = ob.javaRDD().mapToPair(new PairFunction<Row, String, Long>() {
				@Override public Tuple2<String, Long> call(Row t) throws Exception { return new Tuple2<String, Long>(t.getString(0), t.getLong(1)); }
			});

			// Materialized to broadcast...
			Broadcast<Map<String, Long>> smap = jsc.broadcast(suRDD.collectAsMap());
			Broadcast<Map<String, Long>> pmap = jsc.broadcast(prRDD.collectAsMap());
			Broadcast<Map<String, Long>> omap = jsc.broadcast(obRDD.collectAsMap());

			// The same Triple object is passed through encodeSubject, encodePredicate and
			// encodeObject with the broadcast maps, and then returned. The codes are read back
			// through its sCod, pCod and oCod bean columns.
			JavaRDD<Triple> encodedRDD = tripleRDD.map(new Function<Triple, Triple>() {
				@Override
				public Triple call(Triple input) {
					//Encoding triple with the broadcast dictionaries
					input.encodeSubject(smap.getValue());
					input.encodePredicate(pmap.getValue());
					input.encodeObject(omap.getValue());

					return input;
				}
			});

			// The DataFrame columns come from the Triple bean properties, which is why sCod, pCod
			// and oCod can be selected by name.
			Dataset<Row> dfResult = sqlContext.createDataFrame(encodedRDD.rdd(), Triple.class);

			//Generating sorted file
			//
			//Create schemas
			StructType schema = new StructType()
					.add("sCod", "LONG", false)
					.add("pCod", "LONG", false)
					.add("oCod", "LONG", false)
					.add("rn", "LONG", false);
			JavaRDD<Row> rdd = dfResult
					.select("sCod", "pCod", "oCod")
					.orderBy(dfResult.col("sCod").asc(), dfResult.col("pCod").asc(), dfResult.col("oCod").asc())
					.toJavaRDD()
					.zipWithIndex()
					.map(new Function<Tuple2<Row, Long>, Row>() {
						@Override
						public Row call(Tuple2<Row, Long> t1) throws Exception {
							tripleStats.add(new Stats(1));
							return RowFactory.create(t1._1.getLong(0), t1._1.getLong(1), t1._1.getLong(2), t1._2);
						}
					});
			dfResult = sqlContext.createDataFrame(rdd.rdd(), schema);

			//Write output
			if(outputParts > 0)
				dfResult = dfResult.persist().repartitionByRange(outputParts, dfResult.col("rn").asc()).sortWithinPartitions(dfResult.col("rn").asc());
			dfResult
					.select("sCod", "pCod", "oCod")
					.write()
					.mode(SaveMode.Overwrite)
					.format(outputFormat)
					.save(outputPath + "triples.dat");

			// The broadcasts are destroyed only after the write action has used them. Tasks that
			// ran after destroy could no longer read the maps.
			smap.destroy();
			omap.destroy();
			pmap.destroy();

			datasetStats.put("tripleStats", tripleStats.value());

			//Show statistics
			long tdiff = System.currentTimeMillis() - t1;
			System.out.println(String.format("	%d triples encoded in %.03f secs.", tripleStats.value().getCount(), tdiff / 1000.0f));
		}
	}

	/**
	 * Builds the four dictionary sections from distinct terms and writes each one as (key, value)
	 * rows, where value is the term's 0-based position in ascending key order. It then stores the
	 * accumulator totals in datasetStats. Terms that occur both as subject and as object go only
	 * to the shared section. Predicates form their own section whatever else they match.
	 */
	private static void generateDictionary(int outputParts, JavaRDD<Triple> tripleRDD, boolean doRepartition, 
			int numPartitions, boolean doCache, boolean doPersist, StatsAccumulator soStats, StatsAccumulator soKeyStats, 
			StatsAccumulator subjStats, StatsAccumulator subjKeyStats, StatsAccumulator predStats, StatsAccumulator predKeyStats,
			StatsAccumulator objStats, StatsAccumulator objKeyStats, SQLContext sqlContext, String outputFormat, String outputPath, Map<String, Stats> datasetStats) throws InterruptedException, ExecutionException {
		long t1 = System.currentTimeMillis();
		System.out.println("Generating dictionary...");
		System.out.println("	Writting sorted dictionaries using dataframes.");
		StructType triplesSchema = new StructType()
				.add("s", "STRING", true)
				.add("p", "STRING", true)
				.add("o", "STRING", true);

		// Mapping strings to Row
		JavaRDD<Row> triples = tripleRDD.map(new Function<Triple, Row>() {
			@Override
			public Row call(Triple t1) throws Exception {
				return RowFactory.create(t1.getSubject(), t1.getPredicate(), t1.getObject());
			}
		});
		Dataset<Row> tripleDF = sqlContext.createDataFrame(triples, triplesSchema);

		//
		//Spread triples
		//
		//Persist (if enabled)
		if(doPersist) System.out.println("	Persisting...");
		// distinct keeps one row per term for each position. su_p and ob_p are persisted because
		// each feeds both the intersect and an except below.
		Dataset<Row> su_p = tripleDF.select("s").withColumnRenamed("s", "key").distinct();
		if(doPersist) su_p.persist();
		Dataset<Row> pr = tripleDF.select("p").withColumnRenamed("p", "key").distinct();
		Dataset<Row> ob_p = tripleDF.select("o").withColumnRenamed("o", "key").distinct();
		if(doPersist) ob_p.persist();

		//
		//Stage 2
		//Generating shared section
		Dataset<Row> so_p = su_p.intersect(ob_p);										//equivalent to rdd.intersection
		if(doPersist) so_p.persist();
		// su and ob keep only the terms outside the shared section. Subjects {a, b} and objects
		// {b, c} give shared {b}, su {a} and ob {c}.
		Dataset<Row> su = su_p.except(so_p);
		Dataset<Row> ob = ob_p.except(so_p);

		//
		//Stage 3: add sequence and write
		//Add ID based on pos
		StructType schemaOut = new StructType()
				.add("key", "STRING", true)
				.add("value", "LONG", true);

		//Writting (in parallel)
		System.out.println("	Writting...");
		// zipWithIndex follows partition order, and a global sort keeps that order ascending, so
		// keys c, a, b are numbered a=0, b=1, c=2.
		Dataset<Row> df = pr.sort(pr.col("key").asc());
		Dataset<Row> df1 = sqlContext.createDataFrame(df.toJavaRDD().zipWithIndex().map(new Function<Tuple2<Row, Long>, Row>() {
			@Override
			public Row call(Tuple2<Row, Long> t1) throws Exception {
				// For each row passing through this map, the accumulators record its position and
				// its key length.
				predStats.add(new Stats(t1._2));
				predKeyStats.add(new Stats(t1._1.getString(0).length()));
				return RowFactory.create(t1._1.getString(0), t1._2);
			}
		}), schemaOut);

		df = su.sort(su.col("key").asc());
		Dataset<Row> df2 = sqlContext.createDataFrame(df.toJavaRDD().zipWithIndex().map(new Function<Tuple2<Row, Long>, Row>() {
			@Override
			public Row call(Tuple2<Row, Long> t1) throws Exception {
				subjStats.add(new Stats(t1._2));
				subjKeyStats.add(new Stats(t1._1.getString(0).length()));
				return RowFactory.create(t1._1.getString(0), t1._2);
			}
		}), schemaOut);

		df = ob.sort(ob.col("key").asc());
		Dataset<Row> df3 = sqlContext.createDataFrame(df.toJavaRDD().zipWithIndex().map(new Function<Tuple2<Row, Long>, Row>() {
			@Override
			public Row call(Tuple2<Row, Long> t1) throws Exception {
				objStats.add(new Stats(t1._2));
				objKeyStats.add(new Stats(t1._1.getString(0).length()));
				return RowFactory.create(t1._1.getString(0), t1._2);
			}
		}), schemaOut);

		// The shared section is also numbered from 0. encodeTriples later shifts it to start at 1
		// and places the subject and object sections after it.
		df = so_p.sort(so_p.col("key").asc());
		Dataset<Row> df4 = sqlContext.createDataFrame(df.toJavaRDD().zipWithIndex().map(new Function<Tuple2<Row, Long>, Row>() {
			@Override
			public Row call(Tuple2<Row, Long> t1) throws Exception {
				soStats.add(new Stats(t1._2));
				soKeyStats.add(new Stats(t1._1.getString(0).length()));
				return RowFactory.create(t1._1.getString(0), t1._2);
			}
		}), schemaOut);
		
		//Write the four dictionary sections in parallel
		ExecutorService taskExecutor = Executors.newFixedThreadPool(4);
		// The four write jobs are submitted from four threads so Spark can schedule them at the
		// same time. Nothing above runs until these writes, so the accumulators fill during these
		// jobs.
		List<Future> futures = new ArrayList<>();
		futures.add(taskExecutor.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				Dataset<Row> dfout = df1;
				// Range-partitioning on value and sorting within each part keeps the written parts
				// in key order, since value follows key order.
				if(outputParts > 0)
					dfout = dfout.persist().repartitionByRange(outputParts, dfout.col("value").asc()).sortWithinPartitions(dfout.col("value").asc());
				dfout.write().mode(SaveMode.Overwrite).format(outputFormat).save(outputPath + "pr.dict");
				return 0;
			}
		}));

		futures.add(taskExecutor.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				Dataset<Row> dfout = df2;
				if(outputParts > 0)
					dfout = dfout.persist().repartitionByRange(outputParts, dfout.col("value").asc()).sortWithinPartitions(dfout.col("value").asc());
				dfout.write().mode(SaveMode.Overwrite).format(outputFormat).save(outputPath + "su.dict");
				return 0;
			}
		}));

		futures.add(taskExecutor.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				Dataset<Row> dfout = df3;
				if(outputParts > 0)
					dfout = dfout.persist().repartitionByRange(outputParts, dfout.col("value").asc()).sortWithinPartitions(dfout.col("value").asc());
				dfout.write().mode(SaveMode.Overwrite).format(outputFormat).save(outputPath + "ob.dict");
				return 0;
			}
		}));

		futures.add(taskExecutor.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				Dataset<Row> dfout = df4;
				if(outputParts > 0)
					dfout = dfout.persist().repartitionByRange(outputParts, dfout.col("value").asc()).sortWithinPartitions(dfout.col("value").asc());
				dfout.write().mode(SaveMode.Overwrite).format(outputFormat).save(outputPath + "so.dict");
				return 0;
			}
		}));

		// get blocks on each job in turn and rethrows a failure as ExecutionException. That
		// exception reaches the dictionary thread's handler, which exits with status 1.
		for(Future f: futures)
			f.get();
		// By this point all four tasks have finished, so shutdown only releases the pool threads.
		taskExecutor.shutdown();

		System.out.println("	Dictionaries written");

		//Closing dataframes (and intermediate cached or persisted frames)
		//Close cached frames
		if(doPersist) {
			// Unpersisting waits until all writes are done, because those writes read these sets.
			su_p.unpersist();
			ob_p.unpersist();
			so_p.unpersist();
		}

		//Saving parts stats
		datasetStats.put("predStats", predStats.value());
		datasetStats.put("predKeyStats", predKeyStats.value());
		datasetStats.put("subjStats", subjStats.value());
		datasetStats.put("subjKeyStats", subjKeyStats.value());
		datasetStats.put("objStats", objStats.value());
		datasetStats.put("objKeyStats", objKeyStats.value());
		datasetStats.put("soStats", soStats.value());
		datasetStats.put("soKeyStats", soKeyStats.value());

		//Showing statistics
		long tdiff = System.currentTimeMillis() - t1;
		System.out.println(String.format("	Dict generated in %.03f secs.", tdiff / 1000.0f));
	}
	
	//Distinct elements sorted by key, each with its position as value
	static JavaRDD<DictEntry> AsSortedKeyValueRDD(JavaRDD<String> elements, final StatsAccumulator stats, final StatsAccumulator keyStats) {
		// reduceByKey with a constant 0 only removes duplicate strings. sortByKey then orders the
		// distinct strings so zipWithIndex gives positions from 0, and input b, a, b becomes a=0,
		// b=1.
		JavaPairRDD<String, Long> rdd = elements
				.mapToPair(new PairFunction<String, String, Long>() {
					@Override public Tuple2<String, Long> call(String t) throws Exception {
						return new Tuple2<String, Long>(t, 0L);
					}
				})
				.reduceByKey(new Function2<Long, Long, Long>() {
					@Override public Long call(Long v1, Long v2) throws Exception { return 0L; }
				})
				.sortByKey(true);
		return rdd.keys().zipWithIndex().map(new Function<Tuple2<String,Long>, DictEntry>() {
			@Override
			public DictEntry call(Tuple2<String, Long> t) throws Exception {
				// For each entry, the accumulators record its position and the length of its
				// string.
				stats.add(new Stats(t._2));
				keyStats.add(new Stats(t._1.length()));
				return new DictEntry(t._1, t._2);
			}
		});
	}
}
