/*
 * Builds a four-section dictionary (subjects, predicates, objects and shared subject-objects) from
 * sections supplied by the caller, loads all four in parallel from Spark output and describes the
 * result in the HDT header. The constructor only stores the sections, and loadFromSpark must run
 * before populateHeader reports meaningful counts and sizes. Every section must be a
 * SparkDictSection, since each load task casts to that type.
 */
package com.ixravik.hdt.impl.spark;

import com.ixravik.hdt.spark.Stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.rdfhdt.hdt.dictionary.DictionarySectionPrivate;
import org.rdfhdt.hdt.dictionary.impl.FourSectionDictionary;
import org.rdfhdt.hdt.header.Header;
import org.rdfhdt.hdt.listener.ProgressListener;
import org.rdfhdt.hdt.options.HDTOptions;

public class SparkFourSectionDictionary extends FourSectionDictionary {

    /**
     * Bypasses the parent's own section construction by overwriting all four inherited section
     * fields with the given ones.
     */
    public SparkFourSectionDictionary(HDTOptions spec,
                                      DictionarySectionPrivate s,
                                      DictionarySectionPrivate p,
                                      DictionarySectionPrivate o,
                                      DictionarySectionPrivate sh) {
        super(spec);
        this.subjects = s;
        this.predicates = p;
        this.objects = o;
        this.shared = sh;
    }

    /**
     * One thread per section; all four tasks read the same stats map but write only to their own
     * section. The listener is not forwarded.
     */
    public void loadFromSpark(ProgressListener listener, Map<String, Stats> stats) throws Exception {
        // Load dictionary different sections at the same time in parallel:
        ExecutorService taskExecutor = Executors.newFixedThreadPool(4);
        try {
            List<Future> futures = new ArrayList<Future>();
            // A section of another type fails the cast inside the task, and that failure surfaces
            // through get below.
            futures.add(taskExecutor.submit(new Callable<Integer>() {
                public Integer call() throws Exception {
                    ((SparkDictSection)subjects).loadFromSpark(null, stats);
                    return 0;
                }
            }));
            futures.add(taskExecutor.submit(new Callable<Integer>() {
                public Integer call() throws Exception {
                    ((SparkDictSection)predicates).loadFromSpark(null, stats);
                    return 0;
                }
            }));
            futures.add(taskExecutor.submit(new Callable<Integer>() {
                public Integer call() throws Exception {
                    ((SparkDictSection)objects).loadFromSpark(null, stats);
                    return 0;
                }
            }));
            futures.add(taskExecutor.submit(new Callable<Integer>() {
                public Integer call() throws Exception {
                    ((SparkDictSection)shared).loadFromSpark(null, stats);
                    return 0;
                }
            }));

            // Waits for the tasks in submission order; the first failure found is rethrown wrapped
            // in an ExecutionException.
            for (Future f : futures) {
                f.get();
            }
        } finally {
            // shutdown lets tasks still running finish but accepts no new ones.
            taskExecutor.shutdown();
        }
    }

    @Override
    public void populateHeader(Header header, String rootNode) {
        // Counts come from the inherited getters, which read the sections filled by loadFromSpark.
        header.insert(rootNode, "<http://purl.org/dc/terms/format>", "<http://purl.org/HDT/hdt#dictionaryFour>");
        header.insert(rootNode, "<http://purl.org/HDT/hdt#dictionarynumSubjects>", getNsubjects());
        header.insert(rootNode, "<http://purl.org/HDT/hdt#dictionarynumPredicates>", getNpredicates());
        header.insert(rootNode, "<http://purl.org/HDT/hdt#dictionarynumObjects>", getNobjects());
        header.insert(rootNode, "<http://purl.org/HDT/hdt#dictionarynumSharedSubjectObject>", getNshared());
        header.insert(rootNode, "<http://purl.org/HDT/hdt#dictionarysizeStrings>", size());
    }
}
