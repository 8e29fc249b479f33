// Stand-in for the maker's application server security API (com.ibm.websphere.security): the answer of a
// user registry search, a list of names.
package com.ibm.websphere.security;

import java.util.ArrayList;
import java.util.List;

public class Result {

    private List<String> list = new ArrayList<String>();

    public Result() {
    }

    public List<String> getList() {
        return list;
    }
}
