/*
 * Tells Spark's Kryo serializer which classes to register ahead of use: the local Triple, the HDT
 * library's TripleString, and AbstractMap.
 */
package com.ixravik.hdt.spark;

import com.ixravik.hdt.impl.Triple;
import com.esotericsoftware.kryo.Kryo;

import java.io.Serializable;
import java.util.AbstractMap;

import org.apache.spark.serializer.KryoRegistrator;
import org.rdfhdt.hdt.triples.TripleString;

public class HDTKryoRegistrator implements KryoRegistrator, Serializable {

    @Override
    public void registerClasses(Kryo kryo) {
        kryo.register(Triple.class);
        kryo.register(TripleString.class);
        kryo.register(AbstractMap.class);
    }
}
