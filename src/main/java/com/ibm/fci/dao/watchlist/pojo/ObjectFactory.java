package com.ibm.fci.dao.watchlist.pojo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXB find the factory methods for the watchlist types in this package.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory.
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link WatchlistItem}.
     */
    public WatchlistItem createWatchlistItem() {
        return new WatchlistItem();
    }

    /**
     * Create an instance of {@link Watchlist}.
     */
    public Watchlist createWatchlist() {
        return new Watchlist();
    }

}
