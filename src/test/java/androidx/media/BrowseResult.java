package androidx.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what a browser service sends, as the media browser client of the host would.
 */
public class BrowseResult<T> extends MediaBrowserServiceCompat.Result<List<T>> {
    public final List<T> items = new ArrayList<>();

    public BrowseResult(Object debug) {
        super(debug);
    }

    @Override
    void onResultSent(List<T> result) {
        items.addAll(result);
    }
}
