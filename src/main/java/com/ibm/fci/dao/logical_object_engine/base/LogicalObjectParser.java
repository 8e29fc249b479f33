/*
 * Walks a definition's tables as a tree, depth first from the root. For each table, the table
 * parsers run first, then the column parsers run on every column, and only then the linked tables.
 * A parent is therefore complete, including its column values, before any child is visited.
 * Parsers are called in the order they were added, and one registered in both lists gets both
 * calls. The two lists are the only state.
 */
package com.ibm.fci.dao.logical_object_engine.base;

import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefColumn;
import com.ibm.fci.dao.logical_object_engine.LogicalObjectDefTable;
import com.ibm.fci.dao.logical_object_engine.base.exceptions.LogicalObjectParseException;
import com.ibm.fci.dao.metadatacache.MetadataCacheException;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the tables of a logical object definition depth first and hands each table, and each
 * column of it, to the registered parsers in the order they were added.
 */
public class LogicalObjectParser {

	/**
	 * Parsers receive parseTable calls; the root is passed a null parent.
	 */
	private final List<ILogicalColumnParser> tableParsers = new ArrayList<ILogicalColumnParser>();
	/**
	 * Parsers receive a parseColumn call for each column of each table.
	 */
	private final List<ILogicalColumnParser> columnParsers = new ArrayList<ILogicalColumnParser>();

	public void addTableParser(ILogicalColumnParser parser) {
		tableParsers.add(parser);
	}

	public void addColumnParser(ILogicalColumnParser parser) {
		columnParsers.add(parser);
	}

	public void parseLogicalObject(LogicalObjectDefTable rootTable) throws LogicalObjectParseException, MetadataCacheException {
		parse(rootTable, null);
	}

	/**
	 * The table just handled becomes the parent of each linked table, so every parser sees the
	 * link it came through.
	 */
	private void parse(LogicalObjectDefTable table, LogicalObjectDefTable parentTable) throws LogicalObjectParseException, MetadataCacheException {
		for (ILogicalColumnParser parser : tableParsers) {
			parser.parseTable(table, parentTable);
		}
		for (LogicalObjectDefColumn column : table.getColumns()) {
			for (ILogicalColumnParser parser : columnParsers) {
				parser.parseColumn(table, column);
			}
		}
		// Linked tables come after all column parsing of this table, so their table parsers see
		// values set by column parsers on the parent.
		for (LogicalObjectDefTable linked : table.getLinkedTable()) {
			parse(linked, table);
		}
	}
}
