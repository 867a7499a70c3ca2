package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PageState {
    String url;
    
    String title = "Please wait ...";
    
    String baseUrl;
    
    String rootUrl;
    
    String redirectUrl;
    
    int redirectTicks = -1;
    
    int focusIndex = -1;
    
    int focusItemIndex = -1;
    
    final Vector imageIds = new Vector();
    
    final Vector items = new Vector();
    
    final Vector bands = new Vector();
    
    final Vector tokens = new Vector();
    
    final Hashtable fields = new Hashtable();
    
    int nextPageIndex = -1;
    
    String nextPageUrl;
    
    int contentHeight;
    
    int contentWidth;
    
    int tokenCount = 0;
    
    int itemCount = 0;
    
    boolean loaded = false;
    
    /**
     * Clears the collections and string fields only. Indices, scroll offsets, content size and
     * loaded keep their values, and title ends up null rather than its initial text.
     */
    final void reset() {
        try {
            this.imageIds.removeAllElements();
            this.items.removeAllElements();
            this.bands.removeAllElements();
            this.tokens.removeAllElements();
            this.fields.clear();
            this.url = null;
            this.title = null;
            this.baseUrl = null;
            this.rootUrl = null;
            this.redirectUrl = null;
            this.nextPageUrl = null;
        } catch (Exception e) {}
    }
}
