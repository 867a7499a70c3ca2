package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PageState {
    String url;
    
    String message = "Please wait ...";
    
    String title;
    
    String baseUrl;
    
    String errorText;
    
    int selectedIndex = -1;
    
    int focusIndex = -1;
    
    int hoverIndex = -1;
    
    final Vector links = new Vector();
    
    final Vector images = new Vector();
    
    final Vector forms = new Vector();
    
    final Vector scripts = new Vector();
    
    final Hashtable headers = new Hashtable();
    
    int activeIndex = -1;
    
    String redirectUrl;
    
    int contentWidth;
    
    int contentHeight;
    
    int scrollX = 0;
    
    int scrollY = 0;
    
    boolean loaded = false;
    
    /**
     * Clears the collections and string fields only. Indices, scroll offsets, content size and
     * loaded keep their values, and message ends up null rather than its initial text.
     */
    final void reset() {
        try {
            this.links.removeAllElements();
            this.images.removeAllElements();
            this.forms.removeAllElements();
            this.scripts.removeAllElements();
            this.headers.clear();
            this.url = null;
            this.message = null;
            this.title = null;
            this.baseUrl = null;
            this.errorText = null;
            this.redirectUrl = null;
        } catch (Exception e) {}
    }
}
