/*
 * Declares an empty query handler class with no fields or methods.
 */
package com.ibm.fci.graph.query;

public class GraphQueryHandler {

}
