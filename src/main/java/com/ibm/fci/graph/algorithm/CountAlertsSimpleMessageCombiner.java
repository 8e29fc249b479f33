/*
 * Merges two LongSet messages into a new set holding their union, leaving both inputs unchanged.
 * One shared instance is handed out through instance().
 */
package com.ibm.fci.graph.algorithm;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

import org.apache.tinkerpop.gremlin.process.computer.MessageCombiner;

public class CountAlertsSimpleMessageCombiner implements MessageCombiner<LongSet> {

	private static final long serialVersionUID = 1L;
	private static final Optional<CountAlertsSimpleMessageCombiner> INSTANCE = Optional.of( new CountAlertsSimpleMessageCombiner() );

	private CountAlertsSimpleMessageCombiner() {
		 	
	}

	@Override
	public LongSet combine(LongSet messageA, LongSet messageB) {
		// Copies messageA so neither input is changed; duplicates collapse, e.g. {1,2} and {2,3}
		// give {1,2,3}.
		LongSet newMessage = new LongOpenHashSet(messageA);
		newMessage.addAll(messageB);
		return newMessage;
	}

	public static Optional<CountAlertsSimpleMessageCombiner> instance() {
		return INSTANCE;
	}
}
