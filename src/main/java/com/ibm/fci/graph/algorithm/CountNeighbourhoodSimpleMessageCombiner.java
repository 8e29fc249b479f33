package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

import org.apache.tinkerpop.gremlin.process.computer.MessageCombiner;

/**
 * A MessageCombiner tells the GraphComputer that it is possible to aggregate the messages of type M sent in the message pass
 */
public class CountNeighbourhoodSimpleMessageCombiner implements MessageCombiner<LongSet> {

    private static final long serialVersionUID = 1L;

    /**
     * Collapse the messages into a single, "combined", result.
     *
     * @param messageA the first message
     * @param messageB the second message
     * @return the combination of the two messages
     */
    @Override
    public LongSet combine(LongSet messageA, LongSet messageB) {
        // Copies into a new set so that neither input set is changed. The result is their union,
        // so an id in both messages appears once, e.g. {1,2} and {2,3} give {1,2,3}.
        LongSet newMessage = new LongOpenHashSet(messageA);
        newMessage.addAll(messageB);
        return newMessage;
    }

    private CountNeighbourhoodSimpleMessageCombiner() {}

    /**
     * The combiner holds no state, so one shared instance serves every use.
     */
    private static final Optional<CountNeighbourhoodSimpleMessageCombiner> INSTANCE = Optional.of(new CountNeighbourhoodSimpleMessageCombiner());

    public static Optional<CountNeighbourhoodSimpleMessageCombiner> instance() {
        return INSTANCE;
    }
}
