/**
 * Attaches JAXB's package-level schema annotation here, with every attribute left default.
 */
@XmlSchema
package com.ibm.fci.dao.party.pojo;

import javax.xml.bind.annotation.XmlSchema;
