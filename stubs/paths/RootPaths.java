// Stand-in for androidx.core's FileProvider path strategy (androidx's FileProvider is not served by
// any registry here): the provider's authority and its named roots.
package paths;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RootPaths {

    public final String authority;
    /** Each root's name and its canonical folder, in the order of the paths xml. */
    public final Map<String, File> roots = new LinkedHashMap<>();

    public RootPaths(String authority) {
        this.authority = authority;
    }
}
