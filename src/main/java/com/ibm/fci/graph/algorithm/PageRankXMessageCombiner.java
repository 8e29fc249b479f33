/*
 * Merges two rank messages headed for the same vertex by adding them, so the receiver's sum is
 * unchanged; one shared instance is handed out wrapped in an Optional.
 */
package com.ibm.fci.graph.algorithm;

import java.util.Optional;

import org.apache.tinkerpop.gremlin.process.computer.MessageCombiner;

public class PageRankXMessageCombiner implements MessageCombiner<Double> {
	 
  private static final long serialVersionUID = 1L;
  private static final Optional<PageRankXMessageCombiner> INSTANCE = Optional.of(new PageRankXMessageCombiner());

  private PageRankXMessageCombiner() {

  }

  @Override
  public Double combine(final Double messageA, final Double messageB) {
      return messageA + messageB;
  }

  public static Optional<PageRankXMessageCombiner> instance() {
      return INSTANCE;
  }
}
