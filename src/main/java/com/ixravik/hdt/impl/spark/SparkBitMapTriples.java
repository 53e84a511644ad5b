/*
 * Builds HDT bitmap triples from ID-encoded triples sorted by subject, then predicate, then
 * object. The IDs come either from Parquet files under an HDFS directory (load) or one at a time
 * through add. load takes the triple count and the largest predicate and object IDs from supplied
 * stats or from a Spark aggregation. It passes them to initialize, which sizes two ID sequences
 * and two bitmaps, appends every row, then calls close to turn the structures into the adjacency
 * lists. The fields lastX, lastY, lastZ and numTriples carry state between rows, so load and add
 * enforce the same ordering rules on one shared stream.
 */
package com.ixravik.hdt.impl.spark;

import com.ixravik.hdt.spark.Stats;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.SequenceFile;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.schema.MessageType;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.rdfhdt.hdt.compact.bitmap.AdjacencyList;
import org.rdfhdt.hdt.enums.TripleComponentOrder;
import org.rdfhdt.hdt.exceptions.IllegalFormatException;
import org.rdfhdt.hdt.listener.ProgressListener;
import org.rdfhdt.hdt.options.HDTOptions;
import org.rdfhdt.hdt.triples.TripleID;
import org.rdfhdt.hdt.triples.impl.BitmapTriples;
import org.rdfhdt.hdt.triples.impl.TripleOrderConvert;
import org.rdfhdt.hdt.util.BitUtil;

public class SparkBitMapTriples extends BitmapTriples {
	/**
	 * Passed as the first argument to each transient structure, and non-final, so a change affects
	 * only structures made by later initialize calls.
	 */
	public static int CHUNK_SIZE = 1024 * 1024;

	/**
	 * Count given to initialize, and what getNumberOfElements reports, which can differ from
	 * numTriples.
	 */
	long number;
	long size;
	/**
	 * Previous triple's IDs, compared against each new row to decide which list it starts or
	 * extends.
	 */
	long lastX = 0, lastY = 0, lastZ = 0;
	long x, y, z;
	long numTriples = 0;
	boolean trimNeeded = false;

	Configuration conf = null;
	FileSystem fileSystem = null;
	Path path = null;
	Dataset<Row> df;

	public SparkBitMapTriples() {
		super();
	}

	public SparkBitMapTriples(HDTOptions spec, Configuration conf, String pathString, Dataset<Row> df) throws Exception {
		super(spec);

		path = new Path(pathString);
		this.conf = conf;
		this.conf.addResource("/etc/hadoop/conf/core-site.xml");
		this.conf.addResource("/etc/hadoop/conf/hdfs-site.xml");
		this.conf.set("fs.default.name", "hdfs://hadoop");
		fileSystem = FileSystem.get(new URI("hdfs://hadoop"), this.conf);

		this.df = df;
	}

	/**
	 * Bit widths come from BitUtil.log2 of the largest predicate and object IDs, and every
	 * structure is sized for numentries entries. It must run before add, because add casts these
	 * fields.
	 */
	public void initialize(long numentries, long maxpredicate, long maxobject) throws IOException {
		number = numentries;
		seqY = new TransientSequenceLog64(CHUNK_SIZE, BitUtil.log2(maxpredicate), number, null, null);
		seqZ = new TransientSequenceLog64(CHUNK_SIZE, BitUtil.log2(maxobject), number, null, null);
		bitmapY = new TransientBitmap375(CHUNK_SIZE, number, null, null);
		bitmapZ = new TransientBitmap375(CHUNK_SIZE, number, null, null);
	}

	/**
	 * This overload always throws, so callers must use the stats-based load.
	 */
	public void load(SequenceFile.Reader input, ProgressListener listener) throws IOException, Exception {
		throw new Exception("Not implemented");
	}

	public void load(ProgressListener listener, Map<String, Stats> stats) throws IOException {
		long number, minSubj, maxSubj, minPred, maxPred, minObj, maxObj;

		// All five keys must be present, otherwise every value is recomputed from df.
		if (stats.containsKey("tripleStats") && stats.containsKey("subjStats") && stats.containsKey("predStats")
				&& stats.containsKey("objStats") && stats.containsKey("soStats")) {

			number = stats.get("tripleStats").getCount();
			// Shared subject/object IDs come first, so subject-only IDs start after them. For
			// example, soStats count 100 and subjStats count 50 give subjects 101 to 151, and
			// objects likewise start at 101.
			minSubj = stats.get("soStats").getCount() + 1;
			maxSubj = minSubj + stats.get("subjStats").getCount();
			minPred = stats.get("predStats").getMin() + 1;
			maxPred = minPred + stats.get("predStats").getCount();
			minObj = stats.get("soStats").getCount() + 1;
			maxObj = minObj + stats.get("objStats").getCount();
		} else {
			System.out.println("\t\tComputing triple stats...");

			// One aggregation pass over the encoded columns; first() gives the single result row,
			// whose fields follow the argument order 0 to 6.
			Row dfStatsRow = df.agg(functions.count(df.col("sCod")), functions.min(df.col("sCod")),
					functions.max(df.col("sCod")), functions.min(df.col("pCod")), functions.max(df.col("pCod")),
					functions.min(df.col("oCod")), functions.max(df.col("oCod"))).first();

			number = dfStatsRow.getLong(0);
			minSubj = dfStatsRow.getLong(1);
			maxSubj = dfStatsRow.getLong(2);
			minPred = dfStatsRow.getLong(3);
			maxPred = dfStatsRow.getLong(4);
			minObj = dfStatsRow.getLong(5);
			maxObj = dfStatsRow.getLong(6);
		}

		initialize(number, maxPred, maxObj);

		// The last range printed is 1 to max(minSubj, minObj) - 1, the shared block. With minSubj
		// 101 it is 1 to 100, and it never goes below 1.
		System.out.println(String.format("\t\tNum triples: %d\n\t\tSubject idx [ %d to %d ]\n\t\tPredicates idx [ %d to %d ]\n\t\tObjects idx [ %d to %d ]\n\t\tSubject/Objects idx [ %d to %d ]",
				number, minSubj, maxSubj, minPred, maxPred, minObj, maxObj, 1, Math.max(1, (Math.max(minSubj, minObj) - 1))));

		TransientSequenceLog64 vectorY = (TransientSequenceLog64) seqY;
		TransientSequenceLog64 vectorZ = (TransientSequenceLog64) seqZ;
		TransientBitmap375 bitY = (TransientBitmap375) bitmapY;
		TransientBitmap375 bitZ = (TransientBitmap375) bitmapZ;

		// Subjects must arrive as consecutive IDs, so part files are read in file-name order,
		// which must match the order of their data.
		SortedMap<String, Path> sortedPaths = new TreeMap<String, Path>();

		System.out.println(String.format("\t\tReading %s", path.toUri().toString()));

		// false makes the listing non-recursive, so subdirectories are ignored.
		RemoteIterator<LocatedFileStatus> it = fileSystem.listFiles(path, false);

		while (it.hasNext()) {
			LocatedFileStatus fileStatus = it.next();
			Path filePath = fileStatus.getPath();
			String fileName = filePath.getName();

			// Skip hidden, metadata and temporary files
			if (!(fileName.startsWith(".") || fileName.startsWith("_") || fileName.startsWith("tmp"))) {
				sortedPaths.put(fileName, filePath);
			}
		}

		for (Path filePath : sortedPaths.values()) {
			ParquetMetadata readFooter = ParquetFileReader.readFooter(conf, filePath);
			MessageType schema = readFooter.getFileMetaData().getSchema();
			ParquetFileReader parquetFileReader = new ParquetFileReader(conf, readFooter.getFileMetaData(), filePath, readFooter.getBlocks(),
					schema.getColumns());
			PageReadStore pages = null;

			try {
				// readNextRowGroup returns null after the last row group of the file.
				while (null != (pages = parquetFileReader.readNextRowGroup())) {
					final long rows = pages.getRowCount();
					final MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
					final RecordReader<Group> recordReader = columnIO.getRecordReader(pages,
							new GroupRecordConverter(schema));

					for (int i = 0; i < rows; i++) {
						final Group row = recordReader.read();

						// The first three schema fields are taken as subject, predicate and
						// object, each using its first value.
						x = row.getLong(0, 0);
						y = row.getLong(1, 0);
						z = row.getLong(2, 0);

						// ID 0 is treated as a missing component.
						if (x == 0 || y == 0 || z == 0) {
							throw new IllegalFormatException("None of the components of a triple can be null");
						}

						// The first triple only fills the sequences. A bit is written when the
						// next entry shows whether the previous one closed its list, and close
						// writes the final bit. For example, (1,1,5),(1,2,6),(2,1,7) gives Y 1,2,1
						// with bits 0,1,1 and Z 5,6,7 with bits 1,1,1.
						if (numTriples == 0) {
							vectorY.append(y);
							vectorZ.append(z);
						} else if (x != lastX) {
							// A subject gap or decrease throws, for example 3 after 1.
							if (x != lastX + 1) {
								System.out.println(String.format("Index: %d Previous: %d", x, lastX));
								throw new IllegalFormatException("Upper level must be increasing and correlative.");
							}

							bitY.append(true);
							vectorY.append(y);

							bitZ.append(true);
							vectorZ.append(z);
						} else if (y != lastY) {
							if (y < lastY) {
								throw new IllegalFormatException("Middle level must be increasing for each parent.");
							}
							// Same subject: the predicate list continues (false), while a new
							// object list starts (true).
							bitY.append(false);
							vectorY.append(y);

							bitZ.append(true);
							vectorZ.append(z);
						} else if (z != lastZ) {
							if (z < lastZ) {
								throw new IllegalFormatException("Lower level must be increasing for each parent.");
							}
							bitZ.append(false);
							vectorZ.append(z);
						}

						lastX = x;
						lastY = y;
						lastZ = z;
						numTriples++;
					}
				}
			} finally {
				// The reader is closed even when an ordering check throws partway through a file.
				parquetFileReader.close();
			}
		}

		// load finishes the structures itself, so calling close afterwards would append another
		// pair of end bits.
		close();
	}

	public void add(TripleID triple) {
		TransientSequenceLog64 vectorY = (TransientSequenceLog64) seqY;
		TransientSequenceLog64 vectorZ = (TransientSequenceLog64) seqZ;
		TransientBitmap375 bitY = (TransientBitmap375) bitmapY;
		TransientBitmap375 bitZ = (TransientBitmap375) bitmapZ;

		// Components are reordered from SPO into this instance's order, and the ordering checks
		// below apply to that order.
		TripleOrderConvert.swapComponentOrder(triple, TripleComponentOrder.SPO, order);

		x = triple.getSubject();
		y = triple.getPredicate();
		z = triple.getObject();

		if (x == 0 || y == 0 || z == 0) {
			throw new IllegalFormatException("None of the components of a triple can be null");
		}

		if (numTriples == 0) {
			vectorY.append(y);
			vectorZ.append(z);
		} else if (x != lastX) {
			if (x != lastX + 1) {
				System.out.println(String.format("Index: %d Previous: %d", x, lastX));
				throw new IllegalFormatException("Upper level must be increasing and correlative.");
			}

			bitY.append(true);
			vectorY.append(y);

			bitZ.append(true);
			vectorZ.append(z);
		} else if (y != lastY) {
			if (y < lastY) {
				throw new IllegalFormatException("Middle level must be increasing for each parent.");
			}
			bitY.append(false);
			vectorY.append(y);

			bitZ.append(true);
			vectorZ.append(z);
		} else if (z != lastZ) {
			if (z < lastZ) {
				throw new IllegalFormatException("Lower level must be increasing for each parent.");
			}
			bitZ.append(false);
			vectorZ.append(z);
		}

		lastX = x;
		lastY = y;
		lastZ = z;
		numTriples++;
	}

	@Override
	public void close() throws IOException {
		TransientSequenceLog64 vectorY = (TransientSequenceLog64) seqY;
		TransientSequenceLog64 vectorZ = (TransientSequenceLog64) seqZ;
		TransientBitmap375 bitY = (TransientBitmap375) bitmapY;
		TransientBitmap375 bitZ = (TransientBitmap375) bitmapZ;

		// These bits end the last Y and Z lists, so each bitmap has one bit per sequence entry.
		// With no triples, each bitmap still receives this single bit.
		bitY.append(true);
		bitZ.append(true);

		bitY.close();
		bitZ.close();

		vectorY.close();
		vectorZ.close();

		if (trimNeeded) {
			vectorY.aggressiveTrimToSize();
			vectorZ.trimToSize();
		}

		// Each sequence is paired with its bitmap, and the bitmap marks where each parent's list
		// ends.
		adjY = new AdjacencyList(seqY, bitmapY);
		adjZ = new AdjacencyList(seqZ, bitmapZ);
	}

	void cleanup() {
	}

	@Override
	public long getNumberOfElements() {
		return number;
	}

	@Override
	public long size() {
		return size;
	}
}
