/**
 * Declares package-wide JAXB schema mapping here, using only the annotation's defaults.
 */
@XmlSchema
package com.ibm.fci.dao.networksearch.pojo;

import javax.xml.bind.annotation.XmlSchema;
