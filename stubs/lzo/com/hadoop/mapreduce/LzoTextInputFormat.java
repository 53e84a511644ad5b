package com.hadoop.mapreduce;

import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * Stand-in for hadoop-lzo's LzoTextInputFormat, which no registry serves for Hadoop 3. Each .lzo
 * file is read whole, as one split, and decompressed by the codec that io.compression.codecs maps
 * to the .lzo extension: lzo-hadoop's com.hadoop.compression.lzo.LzopCodec.
 */
public class LzoTextInputFormat extends TextInputFormat {
}
