/*
 * Merges two pending LongSet messages for the same vertex into their union, so the vertex receives
 * one set instead of many. One shared instance is exposed through instance().
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

import org.apache.tinkerpop.gremlin.process.computer.MessageCombiner;

/**
 * This is straight union of the sets of neighbors
 * 
 *
 */
public class CountSarSimpleMessageCombiner implements MessageCombiner<LongSet> {

	private static final long serialVersionUID = 1L;
	/**
	 * Held as an Optional because TinkerPop vertex programs return their message combiner in that
	 * form.
	 */
	private static final Optional<CountSarSimpleMessageCombiner> INSTANCE = Optional.of(new CountSarSimpleMessageCombiner());

    private CountSarSimpleMessageCombiner(){}

	@Override
	public LongSet combine(LongSet messageA, LongSet messageB) {
		
		// union
		LongSet newMessage = new LongOpenHashSet(messageA);
		// The union is built in a new set, so neither input is changed, and ids found in both
		// collapse to one entry.
		newMessage.addAll(messageB);
		
		return newMessage;
	}
	
    public static Optional<CountSarSimpleMessageCombiner> instance() {
        return INSTANCE;
    }


}
