// Stand-in for the maker's JAX-RS multipart API (com.ibm.websphere.jaxrs20.multipart.IAttachment): one part of
// a multipart/form-data request, with its headers and its content.
package com.ibm.websphere.jaxrs20.multipart;

import javax.activation.DataHandler;
import javax.ws.rs.core.MultivaluedMap;

public interface IAttachment {

    DataHandler getDataHandler();

    MultivaluedMap<String, String> getHeaders();
}
