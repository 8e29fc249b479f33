package com.ibm.fci.list;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * List helpers that compare elements with a java.util.Comparator instead of equals.
 * 
 */
public class ListUtils {

	// Copyright
	/**
	 * Copyright
	 */
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\n"
			+ "Acme Risk Analytics Suite PID 5900-A0H\n\n"
			+ "Acme Risk Analytics Suite, Private PID 5737-E41\n\n"
			+ "(C) Copyright Acme Ltd. 2017  All Rights Reserved\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n" + "Acme Ltd.\n\n";
	
	
	/**
	 * This method does same functionality as java.util.List.retainAll but use java.util.Comparator
	 * for its object comparison. 
	 */
    public static <T> void retainAll(List<T> a, List<T> b, Comparator<T> comp) {

        // Elements of a with no match in b (compare returns 0) are removed through the iterator,
        // so a must support Iterator.remove. An empty b empties a. Each element costs up to
        // b.size() comparisons.
        Iterator<T> it = a.iterator();
        while (it.hasNext()){

            T t1 = it.next();
            boolean found = false;
            for (T t2 : b){
                if (comp.compare(t1, t2) == 0){
                    found = true;
                    break;
                }
            }
            if (!found){
                it.remove();
            }
        }
    }
    
	/**
	 * This method does same functionality as java.util.List.removeAll but use java.util.Comparator
	 * for its object comparison. 
	 */
    public static <T> void removeAll(List<T> a, List<T> b, Comparator<T> comp) {

        // This is the inverse of retainAll: an element of a is removed when any element of b
        // compares as 0. An empty b leaves a unchanged.
        Iterator<T> it = a.iterator();
        while (it.hasNext()){

            T t1 = it.next();
            boolean found = false;
            for (T t2 : b){
                if (comp.compare(t1, t2) == 0){
                    found = true;
                    break;
                }
            }
            if (found){
                it.remove();
            }
        }
    }    
}
