// Stand-in for androidx.core's FileProvider (no registry here serves it): the part that reads the
// provider's FILE_PROVIDER_PATHS xml into named roots, for the root tags this app's xml uses.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import paths.RootPaths;

public final class FileProvider {

    private FileProvider() {
    }

    /**
     * The roots of the manifest's provider with this authority, each as a canonical File.
     */
    public static RootPaths getPathStrategy(Context context, String authority) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        RootPaths paths = new RootPaths(authority);
        try (XmlResourceParser in = info.loadXmlMetaData(packageManager, "android.support.FILE_PROVIDER_PATHS")) {
            if (in == null) {
                throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            }
            for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = null;
                // Only cache-path and files-path become roots here; androidx FileProvider also
                // maps other tags such as root-path and external-path, and caches each authority's
                // strategy, which this rebuilds on every call.
                if ("cache-path".equals(in.getName())) {
                    base = context.getCacheDir();
                } else if ("files-path".equals(in.getName())) {
                    base = context.getFilesDir();
                }
                if (base != null) {
                    String path = in.getAttributeValue(null, "path");
                    paths.roots.put(in.getAttributeValue(null, "name"),
                            new File(base, path == null ? "" : path).getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return paths;
    }

    /**
     * The path without one trailing "/".
     */
    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
