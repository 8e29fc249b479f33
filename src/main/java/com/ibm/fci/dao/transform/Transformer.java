/*
 * Contract for converting a source object into a target object. Callers supply a JDBC connection
 * and a map in which implementations can record role references, keyed by ObjectReferenceType.
 */
package com.ibm.fci.dao.transform;

import com.ibm.fci.CFException;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.ObjectRoleReference;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface Transformer<SourceType,TargetType>
{
    public TargetType transform(Connection conn,
                                SourceType sourceObject,
                                Map<ObjectReferenceType,List<ObjectRoleReference>> deferredRefs)
                throws CFException;
}
