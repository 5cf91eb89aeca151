// Stand-in for the host platform's custom parameter key: the names of the custom parameters to read.
package kd.bos.entity.param;

import java.util.Set;

public class CustomParam {
    private final Set<String> searchKeySet;

    public CustomParam(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }

    public Set<String> getSearchKeySet() {
        return searchKeySet;
    }
}
