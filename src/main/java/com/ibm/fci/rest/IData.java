package com.ibm.fci.rest;

import java.io.Serializable;

/**
 * A data object the REST data services read and write (a sysprop, a page, a user ...).
 */
public interface IData extends Serializable {
}
