/*
 * Reads installed applications from the PackageManager. It serves two uses: a package-to-label map
 * for getLabel, and a TrackerItem list for selection. initLabels must run before getLabel returns
 * anything. labelOverrides supplies labels only for packages that are not installed, so a real
 * label always takes precedence over an override.
 */
package app.lookup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.ui.TrackerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstalledApps {
    private static final Logger logger = LoggerFactory.getLogger(InstalledApps.class);

    private Context context;
    private HashMap labelsByPackage;
    public static final HashMap labelOverrides = new HashMap() {
        {
            put("com.samsung.android.messaging", "Messages");
        }
    };

    public InstalledApps(Context context) {
        this.context = context;
    }
    
    /**
     * Matching is plain substring containment, not a regular expression. Each element of the set
     * must be a CharSequence, or the cast fails.
     */
    private static boolean matchesAny(String text, Set patternList) {
        Iterator iterator = patternList.iterator();
        while (iterator.hasNext()) {
            CharSequence pattern = (CharSequence) iterator.next();
            if (text.contains(pattern))
                return true;
        }
        return false;
    }

    /**
     * Labels are trimmed, and the first entry for a package name is kept.
     */
    private HashMap loadLabels() {
        HashMap labels = new HashMap();
        List packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        Iterator iterator = packages.iterator();
        while (iterator.hasNext()) {
            ApplicationInfo packageInfo = (ApplicationInfo) iterator.next();
            String label = context.getPackageManager().getApplicationLabel(packageInfo).toString().trim();
            int flags = packageInfo.flags;
            if (!labels.containsKey(packageInfo.packageName))
                labels.put(packageInfo.packageName, label);
        }
        return labels;
    }

    /**
     * Non-system apps are always listed. A system app, or an updated system app, is listed only if
     * its package is in packageList or its label contains one of the patterns. Null sets match
     * nothing.
     */
    public static List listInstalledApps(Context context, Set packageList, Set patternList) {
        ArrayList apps = new ArrayList();
        List packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        Iterator iterator = packages.iterator();
        while (iterator.hasNext()) {
            ApplicationInfo appInfo = (ApplicationInfo) iterator.next();
            String label = context.getPackageManager().getApplicationLabel(appInfo).toString().trim();
            if ((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM|ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))!=0) {
                // Example: a system app labelled "Messages" is included when patternList holds
                // "Mess".
                if ((packageList!=null && packageList.contains(appInfo.packageName)) ||
                        (patternList!=null && matchesAny(label, patternList)))
                    apps.add(new TrackerItem(label, appInfo.packageName, context.getPackageManager().getApplicationIcon(appInfo)));
            } else {
                apps.add(new TrackerItem(label, appInfo.packageName, context.getPackageManager().getApplicationIcon(appInfo)));
            }
        }
        return apps;
    }

    public String getLabel(String packageName) {
        // Returns null before initLabels has run, and also for packages with no stored label.
        if (labelsByPackage !=null)
            return (String) labelsByPackage.get(packageName);
        return null;
    }

    public void initLabels() {
        // Replaces the whole map on each call, so a later call picks up newly installed apps.
        labelsByPackage = loadLabels();
        for (Iterator iterator = labelOverrides.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (!labelsByPackage.containsKey(entry.getKey()))
                labelsByPackage.put((String) entry.getKey(), (String) entry.getValue());
        }
    }
}
