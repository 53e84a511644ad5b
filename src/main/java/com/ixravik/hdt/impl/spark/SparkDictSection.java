/*
 * Builds one dictionary section from string keys that a Spark job wrote as Parquet files,
 * front-coding them into blocks of up to blocksize strings. The constructor binds the HDFS file
 * system and the Parquet directory, and loadFromSpark must run before anything else. It takes
 * counts and sizes from precomputed stats or from one aggregation over the dataset. It then
 * streams every Parquet row through the block encoder into a local temp file and reads that file
 * back into in-memory buffers. save writes a header, the block offset sequence and those buffers,
 * so it depends on the state loadFromSpark leaves in blocks and data.
 */
package com.ixravik.hdt.impl.spark;

import com.ixravik.hdt.spark.Stats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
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
import org.rdfhdt.hdt.compact.integer.VByte;
import org.rdfhdt.hdt.compact.sequence.SequenceLog64Big;
import org.rdfhdt.hdt.dictionary.DictionarySectionPrivate;
import org.rdfhdt.hdt.dictionary.TempDictionarySection;
import org.rdfhdt.hdt.listener.ProgressListener;
import org.rdfhdt.hdt.options.HDTOptions;
import org.rdfhdt.hdt.util.crc.CRC32;
import org.rdfhdt.hdt.util.crc.CRC8;
import org.rdfhdt.hdt.util.crc.CRCOutputStream;
import org.rdfhdt.hdt.util.io.IOUtil;
import org.rdfhdt.hdt.util.string.ByteStringUtil;

public class SparkDictSection implements DictionarySectionPrivate {
    // ByteString & DeltaByteString.
    public static final int TYPE_INDEX = 2;
    /**
     * Used when the pfc.blocksize option yields zero.
     */
    public static final int DEFAULT_BLOCK_SIZE = 16;
    // Blocksize for DeltaByteString.
    protected int blocksize;
    // Number of Strings.
    protected int numstrings;
    // Total Size in vbytes.
    protected long size;
    /**
     * Static so that sections loading at the same time in one JVM each get a distinct temp file
     * name.
     */
    static AtomicInteger filecounter = new AtomicInteger(0);
    // Sequence of pointers to blocks.
    SequenceLog64Big blocks;
    /**
     * Staging buffer for the block being encoded; it is copied to the temp file and reset at each
     * block start.
     */
    ByteArrayOutputStream byteOut;
    CharSequence previousStr;
    int buffer;
    int blockPerBuffer;
    long storedBuffersSize;
    /**
     * One entry per group of up to 1,000,000 blocks, each split into byte arrays small enough for
     * Java array limits.
     */
    ArrayList<ArrayList<byte[]>> data;
    /**
     * Byte offset, within the whole encoded stream, of the first byte of each entry in data.
     */
    long[] posFirst;
    /**
     * Minimum and maximum of the value column, or the min and max of the section's stats entry.
     */
    long firstKey;
    long lastKey;
    /**
     * Read only by the fallback aggregation, which needs a key column and a numeric value column.
     */
    Dataset<Row> df;
    Configuration conf = null;
    FileSystem fileSystem = null;
    Path path = null;

    String sectionName;


    /**
     * Modifies the passed Configuration in place by adding the cluster's Hadoop config files and
     * default file system, and the same object is later handed to the Parquet readers.
     */
    public SparkDictSection(HDTOptions spec, String sectionName, Configuration conf, String p, Dataset<Row> df) throws Exception {
        this.sectionName = sectionName;
        blocksize = (int) spec.getInt("pfc.blocksize");
        if (blocksize == 0) {
            blocksize = DEFAULT_BLOCK_SIZE;
        }
        this.path = new Path(p);
        this.conf = conf;
        this.conf.addResource("/etc/hadoop/conf/core-site.xml");
        this.conf.addResource("/etc/hadoop/conf/hdfs-site.xml");
        this.conf.set("fs.default.name", "hdfs://hadoop");
        this.fileSystem = FileSystem.get(new URI("hdfs://hadoop"), this.conf);
        this.df = df;
    }

    /**
     * Fills size, numstrings and the first and last key, then encodes every string and holds the
     * result in data and blocks; the listener is not used.
     */
    public void loadFromSpark(ProgressListener listener, Map<String, Stats> stats) throws IOException {
        String kStats = "";
        String kStatsKey = "";
        // A section name outside these four cases keeps both keys empty.
        switch (sectionName) {
            case "Subject":
                kStats = "subjStats";
                kStatsKey = "subjKeyStats";
                break;
            case "Predicate":
                kStats = "predStats";
                kStatsKey = "predKeyStats";
                break;
            case "Object":
                kStats = "objStats";
                kStatsKey = "objKeyStats";
                break;
            case "Shared":
                kStats = "soStats";
                kStatsKey = "soKeyStats";
                break;
        }
        if (stats.containsKey(kStats) && stats.containsKey(kStatsKey)) {
            this.size = stats.get(kStatsKey).getCount() + 1;
            this.numstrings = (int) stats.get(kStats).getCount();
            this.firstKey = stats.get(kStats).getMin();
            this.lastKey = stats.get(kStats).getMax();
        } else {
            // Calculating all the stats we need at once in one pass:
            System.out.println(String.format("\t\tComputing %s section stats...", sectionName));
            // One aggregation pass over the data. Each key adds its length in UTF-8 bytes plus one
            // for the zero terminator, so "ab" and "abc" give a size of 7.
            Row rstats = df.agg(functions.sum(functions.octet_length(df.col("key")).plus(1L)),
                    functions.count(df.col("key")),
                    functions.min(df.col("value")),
                    functions.max(df.col("value"))).na().fill(0).first();
            // na().fill(0) turns the null sum, min and max of an empty dataset into 0, so these
            // getLong calls read zeros instead of nulls.
            this.size = rstats.getLong(0);
            this.numstrings = (int) rstats.getLong(1);
            this.firstKey = rstats.getLong(2);
            this.lastKey = rstats.getLong(3);
        }

        System.out.println(String.format("\t\tProcessing %s section: %d strings.", sectionName, numstrings));


        // Initial room for one 64-bit offset per full block; with 35 strings and block size 16 it
        // starts at 2, and the third block's offset and the end offset are appended beyond that.
        blocks = new SequenceLog64Big(Long.SIZE, (numstrings / blocksize));

        int index = 0;
        File f;
        // Created in the working directory and deleted in the outer finally block.
        String name = ".test" + (filecounter.getAndIncrement()) + ".tmp";
        f = new File(name);
        FileOutputStream out = null;
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            out = new FileOutputStream(f);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        long byteoutsize = 0;
        byteOut = new ByteArrayOutputStream(16384);
        CharSequence previousStr = null;
        try {
            // The TreeMap orders part files by name, so strings get their positions in file-name
            // order, not listing order.
            SortedMap<String, Path> sortedPaths = new TreeMap<>();
            System.out.println(String.format("\t\tReading %s", path.toUri().toString()));
            RemoteIterator<LocatedFileStatus> it = fileSystem.listFiles(path, false);
            while (it.hasNext()) {
                LocatedFileStatus fileStatus = it.next();
                Path filePath = fileStatus.getPath();
                String fileName = filePath.getName();
                // Skips hidden files, markers such as _SUCCESS, and files whose names start with
                // tmp.
                if (fileName.startsWith(".") || fileName.startsWith("_") || fileName.startsWith("tmp")) {
                    continue;
                }
                sortedPaths.put(fileName, filePath);
            }
            for (Path filePath : sortedPaths.values()) {
                ParquetMetadata readFooter = ParquetFileReader.readFooter(conf, filePath);
                MessageType schema = readFooter.getFileMetaData().getSchema();
                ParquetFileReader parquetFileReader = new ParquetFileReader(
                        conf, readFooter.getFileMetaData(), filePath, readFooter.getBlocks(), schema.getColumns());
                PageReadStore pages = null;
                try {
                    while (null != (pages = parquetFileReader.readNextRowGroup())) {
                        final long rows = pages.getRowCount();
                        final MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
                        final RecordReader<Group> recordReader = columnIO.getRecordReader(pages,
                                new GroupRecordConverter(schema));

                        for (int i = 0; i < rows; i++) {
                            final Group row = recordReader.read();
                            // Only the first field of each record is encoded; other columns are
                            // ignored.
                            CharSequence str = row.getString(0, 0);
                            // Every blocksize-th string starts a new block: the pending bytes go
                            // to the temp file and the running byte total becomes the block's
                            // start offset. With block size 16, index 0 records offset 0 and index
                            // 16 records the byte length of the first 16 strings.
                            if ((index % blocksize) == 0) {
                                // Add pointer to the start of each block
                                byteOut.flush();
                                byteoutsize += byteOut.size();
                                blocks.append(byteoutsize);
                                // Write Text to disk
                                byteOut.writeTo(out);
                                byteOut.reset();// Write new sequence.
                                // Write string uncompressed
                                ByteStringUtil.append(byteOut, str, 0);
                            } else {
                                // Find common part.
                                int delta = ByteStringUtil.longestCommonPrefix(previousStr, str);
                                // Encode Delta in VByte
                                VByte.encode(byteOut, delta);
                                // Append remaining string.
                                ByteStringUtil.append(byteOut, str, delta);
                            }
                            // Every string ends with a zero byte, whether it was written whole or
                            // as a suffix.
                            byteOut.write(0); // Append End of String
                            index++;
                            previousStr = str;
                        }
                    }
                } finally {
                    parquetFileReader.close();
                }
            }
            // Appends the end offset after the last block, so blocks holds one entry per block
            // plus one; 35 strings at size 16 give offsets for 3 blocks plus the total length.
            // With no strings, only a single 0 is stored and trimming is skipped.
            byteOut.flush();
            byteoutsize += byteOut.size();
            this.blocks.append(byteoutsize);
            if (numstrings > 0) {
                blocks.aggressiveTrimToSize();
            }
            byteOut.flush();
            byteOut.writeTo(out);
            out.close();
            // Reads the temp file back in order, so each buffer holds exactly the bytes between
            // two stored block offsets.
            InputStream in = new FileInputStream(name);
            int block = 0;
            int buffer = 0;
            long bytePos = 0;
            long numBlocks = blocks.getNumberOfElements();
            // With 2,500,001 offsets this sizes for 3 buffers, covering blocks from 0, 1,000,000
            // and 2,000,000.
            long numBuffers = 1 + numBlocks / 1000000;
            // Keeps each byte array just below the largest size Java arrays can reach; a 5 GB
            // buffer becomes three chunks.
            int maxChunkSize = Integer.MAX_VALUE - 8;
            try {
                data = new ArrayList<ArrayList<byte[]>>((int) numBuffers);
                posFirst = new long[(int) numBuffers];
                // The last offset is the end mark, not a block start, so the loop stops one short
                // of it; with 2,500,001 offsets, nextBlock is 1,000,000, then 2,000,000, then
                // 2,500,000.
                while (block < numBlocks - 1) {
                    int nextBlock = (int) Math.min(numBlocks - 1, block + 1000000);
                    long nextBytePos = blocks.get(nextBlock);
                    long bufferSize = nextBytePos - bytePos;
                    ArrayList<byte[]> chunks = new ArrayList<byte[]>();
                    while (bufferSize > 0) {
                        int chunkSize = (int) Math.min(maxChunkSize, bufferSize);
                        chunks.add(IOUtil.readBuffer(in, chunkSize, null));
                        bufferSize -= chunkSize;
                    }
                    data.add(chunks);
                    // Records where this buffer starts within the whole encoded stream.
                    posFirst[buffer] = bytePos;
                    block += 1000000;
                    bytePos = nextBytePos;
                    buffer++;
                }
            } catch (Exception ex) {
                // Recomputes the failing step's bounds only to print them before rethrowing.
                int nextBlock = (int) Math.min(numBlocks - 1, block + 1000000);
                long nextBytePos = blocks.get(nextBlock);
                System.err.println(String.format("Error processing dictionary:\nnumBlocks = %d\nblock = %d\nnextBlock = %d" +
                        "\nnextBytePos = %d\nbytePos = %d\nbufferPos = %d", numBlocks, block, nextBlock, nextBytePos, bytePos, nextBytePos - bytePos));
                ex.printStackTrace();
                throw ex;
            } finally {
                in.close();
            }
        } finally {
            // Closes the temp output again and deletes the file on every path out of the method.
            try {
                out.close();
                f.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected int locateBlock(CharSequence str) {
        return 0;
    }

    @Override
    public long locate(CharSequence str) {
        return 0;
    }

    protected int locateInBlock(int blockid, CharSequence str) {

        return 0;
    }

    @Override
    public CharSequence extract(long id) {
        return null;
    }

    @Override
    public long size() {
        // Holds whatever loadFromSpark set: the key-stats count plus one, or the summed key byte
        // lengths plus terminators.
        return this.size;
    }

    @Override
    public long getNumberOfElements() {
        return this.numstrings;
    }

    // Not supported!!
    @Override
    public Iterator<CharSequence> getSortedEntries() {
        return null;
    }


    @Override
    public void save(OutputStream output, ProgressListener listener) throws IOException {
        // Requires loadFromSpark to have filled data; dataLength totals every chunk, which equals
        // the last offset in blocks.
        long dataLength = 0;
        CRCOutputStream out = new CRCOutputStream(output, new CRC8());

        for (ArrayList<byte[]> block : data) {
            for (byte[] chunk : block) {
                dataLength += chunk.length;
            }
        }

        // The type byte and the three VByte fields are covered by a CRC8 written right after them.
        out.write(TYPE_INDEX);
        VByte.encode(out, numstrings);
        VByte.encode(out, dataLength);
        VByte.encode(out, blocksize);
        out.writeCRC();

        // Dump blocks to stream.
        blocks.save(output, listener);

        // Dump buffers
        out.setCRC(new CRC32());

        // The offset sequence was written straight to output, bypassing the CRC stream, so the
        // CRC32 set here covers only these string bytes.
        for (ArrayList<byte[]> block : data) {
            for (byte[] chunk : block) {
                IOUtil.writeBuffer(out, chunk, 0, chunk.length, listener);
            }
        }

        // Trailing CRC32 over the concatenated buffers.
        out.writeCRC();
    }


    protected void storeBuffer(int buffer) throws IOException {
        byteOut.flush();
        data.get(buffer).add(byteOut.toByteArray());
        byteOut.close();
    }

    @Override
    public void close() throws IOException {
        this.blocks.append(storedBuffersSize + byteOut.size());
        blocks.aggressiveTrimToSize();
        storeBuffer(buffer);
    }

    @Override
    public void load(TempDictionarySection other, ProgressListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void load(InputStream input, ProgressListener listener) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
