/*
 * Walks a vector of tokens once and writes everything it builds into one PageState. Each tag is
 * handled by its TagTable id, and each text string becomes an item placed by a running cursor. Tag
 * cases set or clear parser fields: the open link, emphasis, title, form request, select or radio
 * group, onevent, and the WML anchor form. The text branch reads those fields to decide whether a
 * string becomes link text, an anchor label, an option, the title or plain text. addText,
 * addMarker, addBlock and addItem are the shared sinks. addBlock moves the cursor on to the end of
 * each visible item, and addItem registers focusable tokens. resolveUrl turns page links into
 * absolute or special URLs against the page's root and base.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Lays out a vector of tokens, either PropertyMap tags or String text, into one PageState that is
 * returned by every call. The finally block resets the link, form and select state. Cursor,
 * emphasis, title, onevent, band-alternation and bestMatchScore fields carry over to later calls
 * on the same instance.
 */
public final class PageParser
{
    // Post-processed page data
    private final PageState pageState = new PageState();
    /**
     * Resolved href of the open a tag. While it is non-null, non-blank text becomes link items and
     * images use the bullet image. A closing a clears it.
     */
    private String currentLink;
    /**
     * QueryBuilder of the open WML anchor, created by an opening anchor. go sets its method,
     * postfield adds its params, and text inside it becomes anchorText instead of being drawn.
     */
    private QueryBuilder currentForm;
    /**
     * Request of the open form. When null, text fields and selects go to pageState.fields, and
     * radios, checkboxes, hidden fields and buttons are dropped.
     */
    private HttpRequest currentSubmission;
    /**
     * ChoiceItem that receives options. A named select sets it, and so does the first radio inside
     * a form. A closing select or a closing form clears it.
     */
    private ChoiceItem currentSelect;
    /**
     * Value of the latest option tag, waiting for the next text token to become its label. That
     * token consumes it, and a closing option clears it.
     */
    private String pendingOptionValue;
    /**
     * Value of the latest radio input, waiting for the next text token to become its label in
     * currentSelect.
     */
    private String pendingRadioValue;
    /**
     * True between an opening and a closing title, so text in between becomes the page title.
     */
    private boolean inTitle;
    /**
     * A single flag with no nesting count. In <b><i>x</i>y</b> the closing i clears it, so y is
     * laid out as plain text.
     */
    private boolean inEmphasis;
    /**
     * Decides whether the next left-margin link text gets marker 13 or 14; it flips after each
     * use. Starting at true, three such links get 13, 14, 13.
     */
    private boolean alternateBand = true;
    /**
     * Last non-blank text seen inside an anchor; it becomes the label of the anchor's form item.
     */
    private String anchorText;
    /**
     * Raw href of the go inside the open anchor; it is resolved only when the anchor closes.
     */
    private String formAction;
    /**
     * Column where the next item starts. addBlock sets it to the previous item's contentEnd, and
     * newLine resets it to 0.
     */
    private int cursorX;
    /**
     * Row where the next item starts, taken from the previous item's bottomY. Only newLine and
     * addBlock change it, so it keeps growing across calls.
     */
    private int cursorY;
    /**
     * Set by an opening onevent so the next opening go stores its target in redirectUrl instead of
     * starting form data.
     */
    private boolean inOnEvent;
    /**
     * Starting at -1 means a link text that matches no substring (score -1) never records a next
     * page. A later page must beat the best score of every earlier call.
     */
    private int bestMatchScore = -1;

    /** Lay out the parsed tokens of a page into the page state */
    final PageState parse(Vector nodes, String url, String location,
                                  String contentType)
    {
        try {
            // Set before any layout, so the URL is kept even when parsing fails below.
            pageState.url = url;

            // A null location leaves rootUrl and baseUrl unchanged, and resolveUrl then uses
            // whatever values they already hold.
            if (location != null) {
                pageState.rootUrl = StringUtil.getRoot(location);

                int pos = location.indexOf('?');
                String baseUrl = (pos != -1) ? location.substring(0, pos)
                                             : location;

                pageState.baseUrl = StringUtil.getBase(baseUrl);
            }

            // Enumerate over the tokens
            Enumeration e = nodes.elements();

            while (e.hasMoreElements()) {
                Object element = e.nextElement();

                // Every non-PropertyMap element is cast to String in the else branch. Any other
                // type throws there, which ends the layout through the catch below.
                if (element instanceof PropertyMap) {
                    PropertyMap tag = (PropertyMap)element;
                    String value;

                    // kind values are TagTable ids. tagType 1 is handled as an opening tag and
                    // tagType 2 as a closing tag.
                    switch (tag.kind) {
                    // These tags start a new row on both opening and closing tags. newLine does
                    // nothing at column 0, so a run of them adds just one row break.
                    case -5: // div
                    case 1: // head
                    case 3: // br
                    case 4: // ul
                    case 6: // tr
                    case 8: // li
                    case 9: // p
                    case 32: // body
                    case 33: // table
                    case 34: // hr
                    case 40: // wml
                        newLine();

                        break;

                    case 2: { // meta
                        value = tag.get("content");

                        // Content such as "5;url=a.wml" gives redirectTicks 10 (the number
                        // doubled) and redirectUrl "a.wml". If the number does not parse, neither
                        // field changes.
                        if ((value != null) && (value.length() > 3)) {
                            int semicolon = value.indexOf(';');
                            int equals = value.indexOf("=");

                            // Both the ';' and the '=' must come after position 0. Content
                            // "url=a.wml" has no semicolon and is ignored.
                            if ((semicolon > 0) && (equals > 0)) {
                                try {
                                    pageState.redirectTicks = Integer.parseInt(
                                            value.substring(0, semicolon)) << 1;
                                    pageState.redirectUrl = value.substring(
                                            equals + 1, value.length());
                                } catch (Exception ex) {
                                }
                            }
                        }

                        break;
                    }

                    case 10: // h1
                    case 11: // h2
                    case 14: // strong
                    case 15: // b
                    case 19: // font
                    case 21: // i
                    case 38: // span

                        // Any tag type other than 1, including a closing tag, ends the emphasis.
                        if (tag.tagType == 1) {
                            inEmphasis = true;
                        } else {
                            inEmphasis = false;
                        }

                        break;

                    case 16: // a

                        if (tag.tagType == 1) {
                            value = tag.get("href");

                            if ((value != null) &&
                                    !value.startsWith("javascript:")) {
                                // Resolved once here, so link text and images inside the link
                                // carry the resolved URL.
                                currentLink = resolveUrl(value,
                                                         pageState.rootUrl,
                                                         pageState.baseUrl);
                            }

                            break;
                        }

                        currentLink = null;

                        break;

                    case 20: { // img

                        // imageMode 2 drops images altogether; closing img tags never add
                        // anything.
                        if ((BrowserCanvas.imageMode == 2) ||
                                (tag.tagType == 2)) {
                            break;
                        }

                        // A missing or blank src resolves to "#".
                        String loc = resolveUrl(tag.get("src"),
                                                pageState.rootUrl,
                                                pageState.baseUrl);
                        Image img;

                        // The drawn image is a fixed icon chosen by whether the img sits inside a
                        // link; the real source travels in loc.
                        if (currentLink == null) {
                            img = BrowserCanvas.checkImage;
                        } else {
                            img = BrowserCanvas.bulletImage;
                        }

                        // imageIds records the item id of each image, in page order.
                        pageState.imageIds.addElement(new Integer(
                                                           pageState.itemCount));

                        // Each image is also a focusable token of kind 1. Its text is the
                        // enclosing link, or null outside one.
                        Token t = new Token();
                        t.kind = 1;
                        t.index = pageState.itemCount;
                        t.text = currentLink;

                        // t.index was read before this post-increment, so the token, imageIds and
                        // the item all share one id.
                        FormItem item = new ImageItem(cursorX, cursorY, img,
                                                      pageState.itemCount++, loc);
                        t.payload = item;
                        addItem(t);
                        addBlock(item);

                        break;
                    }

                    case 25: { // form

                        // Dropping the request makes later text fields and selects go to
                        // pageState.fields. Clearing currentSelect ends any radio group.
                        if (tag.tagType == 2) {
                            currentSubmission = null;
                            currentSelect = null;

                            break;
                        }

                        String action = tag.get("action");
                        String method = tag.get("method");

                        // A form without an action leaves currentSubmission as it was, so after a
                        // closing form its radios, checkboxes, hidden fields and buttons are
                        // dropped.
                        if (action != null) {
                            currentSubmission = new HttpRequest();
                            currentSubmission.url = resolveUrl(action,
                                                               pageState.rootUrl,
                                                               pageState.baseUrl);

                            // Only a method of POST in any letter case is set; anything else keeps
                            // the HttpRequest's own method.
                            if ((method != null) &&
                                    method.toUpperCase().equals("POST")) {
                                currentSubmission.method = "POST";
                            }
                        }

                        break;
                    }

                    case 30: // textarea
                    case 26: { // input

                        if (tag.tagType == 2) {
                            break;
                        }

                        String name = tag.get("name");
                        value = tag.get("value");

                        // A missing value becomes "", so hidden params always store a non-null
                        // value.
                        if (value == null) {
                            value = "";
                        }

                        if (name == null) {
                            name = "";
                        }

                        String type = tag.get("type");

                        // A textarea always becomes a text field with a null value. The text
                        // between its tags is not collected into the field.
                        if (tag.kind == 30) {
                            value = null;
                            type = "text";
                        }

                        // Types shorter than three characters count as text, so type "x" gives a
                        // text field.
                        if ((type == null) || (type.length() < 3)) {
                            type = "text";
                        }

                        // Lowercased after the length check, so "PASSWORD" and "Hidden" are
                        // recognised.
                        type = type.toLowerCase();

                        if (type.equals("hidden")) {
                            if (currentSubmission != null) {
                                currentSubmission.params.put(name, value);
                            }

                            break;
                        }

                        // Radios count only inside a form. The first one creates a ChoiceItem
                        // under its name. Later radios, whatever their name, add options to that
                        // same item until a closing select or form clears currentSelect.
                        if (type.equals("radio")) {
                            if (currentSubmission != null) {
                                if (currentSelect == null) {
                                    Token token = new Token();
                                    token.index = pageState.itemCount;
                                    token.kind = 5;
                                    currentSelect = new ChoiceItem(cursorX,
                                                                   cursorY,
                                                                   null, name,
                                                                   null,
                                                                   pageState.itemCount++);
                                    // Start and end rows are equal, so the band covers one row.
                                    addMarker(currentSelect.rowY,
                                              currentSelect.rowY,
                                              (byte)5);
                                    token.payload = currentSelect;
                                    addItem(token);
                                    currentSubmission.params.put(name,
                                                                 currentSelect);
                                    addBlock(currentSelect);
                                }

                                pendingRadioValue = value;
                            }

                            break;
                        }

                        if (type.equals("checkbox")) {
                            if (currentSubmission != null) {
                                // The raw checked attribute is passed on, and it is null when the
                                // attribute is absent.
                                String checked = tag.get("checked");
                                Token token = new Token();
                                token.index = pageState.itemCount;
                                token.kind = 3;

                                CheckBoxField cbf = new CheckBoxField(cursorX,
                                                                      cursorY,
                                                                      name,
                                                                      value,
                                                                      checked,
                                                                      pageState.itemCount++);
                                token.payload = cbf;
                                addItem(token);
                                currentSubmission.params.put(name, cbf);
                                addBlock(cbf);
                            }

                            break;
                        }

                        // Text and password fields are laid out with or without a form; password
                        // only sets the protect flag.
                        if (type.equals("text") || type.equals("password")) {
                            Token token = new Token();
                            token.index = pageState.itemCount;
                            token.kind = 21;

                            boolean protect = false;

                            if (type.equals("password")) {
                                protect = true;
                            }

                            InputField ilf = new InputField(cursorX, cursorY,
                                                            name, value,
                                                            pageState.itemCount++,
                                                            protect);
                            // The initial value is also shown as the label; a textarea passes null
                            // here.
                            ilf.setLabel(value);
                            addMarker(ilf.rowY, ilf.rowY, (byte)21);
                            token.payload = ilf;
                            addItem(token);

                            // Outside a form, text fields are kept in pageState.fields under
                            // their name.
                            if (currentSubmission == null) {
                                pageState.fields.put(name, ilf);
                            } else {
                                currentSubmission.params.put(name, ilf);
                            }

                            addBlock(ilf);

                            break;
                        }

                        // Buttons exist only inside a form and become a kind 8 token whose
                        // FormField payload holds the request.
                        if (type.equals("image") || type.equals("submit") ||
                                type.equals("button")) {
                            if (currentSubmission == null) {
                                break;
                            }

                            FormField b = new FormField(currentSubmission,
                                                        value, name);

                            if ((value == null) || (value.length() == 0)) {
                                value = "Submitted";
                            }

                            Token token = new Token();
                            token.index = pageState.itemCount;
                            token.kind = 8;
                            token.payload = b;
                            addItem(token);
                            // Drawn as link text of type 2. addText passes type 2 straight to
                            // addMarker, which keeps it as a band.
                            addText(value, (byte)2, true);

                            break;
                        }

                        // Any other input type, such as file or reset, adds nothing.
                        break;
                    }

                    case 27: { // select

                        if (tag.tagType == 2) {
                            if (currentSelect != null) {
                                currentSelect = null;
                            }

                            break;
                        }

                        String multiple = tag.get("multiple");
                        String name = tag.get("name");

                        // A select without a name creates nothing. Its options then go to whatever
                        // currentSelect already holds, or are dropped when it is null.
                        if (name != null) {
                            Token token = new Token();
                            token.index = pageState.itemCount;
                            token.kind = 5;
                            // The raw multiple attribute is passed on, and it is null when absent.
                            currentSelect = new ChoiceItem(cursorX, cursorY,
                                                           multiple, name, null,
                                                           pageState.itemCount++);
                            addMarker(currentSelect.rowY, currentSelect.rowY,
                                      (byte)5);
                            token.payload = currentSelect;
                            addItem(token);

                            if (currentSubmission == null) {
                                pageState.fields.put(name, currentSelect);
                            } else {
                                currentSubmission.params.put(name,
                                                             currentSelect);
                            }

                            addBlock(currentSelect);
                        }

                        break;
                    }

                    case 35: // title

                        if (tag.tagType == 1) {
                            inTitle = true;
                        } else {
                            inTitle = false;
                            // The closing title starts a new row so content does not continue on
                            // the title's row.
                            newLine();
                        }

                        break;

                    case 37: { // option

                        // A closing option, or an option outside any select, discards the pending
                        // value so the next text is not taken as an option label.
                        if ((tag.tagType == 2) || (currentSelect == null)) {
                            pendingOptionValue = null;

                            break;
                        }

                        value = tag.get("value");
                        String onpick = tag.get("onpick");

                        // An onpick option stores its resolved URL as the option value and marks
                        // the select as onpick.
                        if (onpick != null) {
                            currentSelect.onpick = true;
                            pendingOptionValue = resolveUrl(onpick,
                                                            pageState.rootUrl,
                                                            pageState.baseUrl);

                            break;
                        }

                        // The value may be null. <option>A</option> without a value attribute adds
                        // no option, and A is laid out as plain text.
                        pendingOptionValue = value;

                        break;
                    }

                    case 39: // card

                        // Only an opening card is handled; its closing tag adds nothing.
                        if (tag.tagType != 1) {
                            break;
                        }

                        value = tag.get("ontimer");

                        // ontimer is stored as written, unresolved, and must be at least two
                        // characters long.
                        if ((value != null) && (value.length() > 1)) {
                            pageState.redirectUrl = value;
                        }

                        tag.get("id");
                        // A card title replaces any earlier title and is drawn as type 16 text
                        // with a band. A card without a title sets the title to null and draws
                        // nothing.
                        pageState.title = tag.get("title");
                        addText(pageState.title, (byte)16, false);

                        break;

                    case 41: // timer
                        value = tag.get("value");

                        if ((value != null) && (value.length() > 0)) {
                            try {
                                // A timer value of 100 gives redirectTicks 20.
                                pageState.redirectTicks =
                                        Integer.parseInt(value) / 5;
                            } catch (Exception ex) {
                            }
                        }

                        break;

                    case 42: // onevent

                        // Any tag type other than 2 counts as an opening onevent.
                        if (tag.tagType != 2) {
                            // An opening onevent resets redirectTicks to 0.
                            pageState.redirectTicks = 0;
                            inOnEvent = true;
                        } else {
                            inOnEvent = false;
                        }

                        break;

                    case 43: { // go

                        if (tag.tagType == 2) {
                            break;
                        }

                        value = tag.get("href");

                        // The first go after an opening onevent consumes the flag. href is used if
                        // longer than one character, otherwise action. Neither is resolved.
                        if (inOnEvent) {
                            inOnEvent = false;

                            if ((value != null) && (value.length() > 1)) {
                                pageState.redirectUrl = value;
                            } else {
                                value = tag.get("action");

                                if ((value != null) && (value.length() > 1)) {
                                    pageState.redirectUrl = value;
                                }
                            }
                        } else if (currentForm != null) {
                            String name = tag.get("method");

                            if (name != null) {
                                currentForm.method = name.toUpperCase();
                            }

                            formAction = value;
                        }

                        break;
                    }

                    case 44: // anchor

                        if (tag.tagType != 2) {
                            // An opening anchor discards any QueryBuilder, label and action left
                            // from an anchor that never closed.
                            currentForm = new QueryBuilder();

                            break;
                        }

                        // All three parts are needed: an anchor missing its text or its go target
                        // produces no item.
                        if ((currentForm != null) &&
                                (anchorText != null) &&
                                (formAction != null)) {
                            Token token = new Token();
                            token.index = pageState.itemCount;
                            token.kind = 10;
                            token.text = resolveUrl(formAction,
                                                    pageState.rootUrl,
                                                    pageState.baseUrl);
                            token.payload = currentForm;
                            addItem(token);
                            addText(anchorText, (byte)2, true);

                            // A method attribute on this closing tag can still switch the form to
                            // POST after the item was added.
                            String method = tag.get("method");

                            if ((method != null) &&
                                    method.toUpperCase().equals("POST")) {
                                currentForm.method = "POST";
                            }
                        }

                        // Reset after every closing anchor, whether or not an item was made.
                        anchorText = null;
                        currentForm = null;
                        formAction = null;

                        break;

                    case 45: { // postfield

                        // postfield counts only inside an anchor, and it needs both a name and a
                        // value.
                        if ((tag.tagType == 2) || (currentForm == null)) {
                            break;
                        }

                        String name = tag.get("name");
                        value = tag.get("value");

                        if ((name != null) && (value != null)) {
                            currentForm.params.put(name, value);
                        }

                        break;
                    }

                    case 46: { // prev

                        if (tag.tagType == 2) {
                            break;
                        }

                        // prev becomes a kind 16 token with text "prev", which resolveUrl also
                        // passes through unchanged, drawn as "Back".
                        Token t = new Token();
                        t.index = pageState.itemCount;
                        t.kind = 16;
                        t.text = "prev";
                        addItem(t);
                        addText("Back", (byte)1, true);

                        break;
                    }

                    default:
                    }
                } else {
                    // Text is matched in order: link, anchor label, option, radio label, title,
                    // emphasis, then plain. Blank text inside a link falls through to the later
                    // branches.
                    if ((currentLink != null) && (((String)element).trim().length() > 0)) {
                        Token t = new Token();
                        t.index = pageState.itemCount;
                        t.kind = 16;
                        t.text = currentLink;
                        addItem(t);

                        String text = (String)element;

                        // Rank short link texts starting with '\u4e0b' and
                        // remember the best ranked one
                        if (BrowserCanvas.preload && (text.length() < 8) &&
                                (text.charAt(0) == '\u4e0b')) {
                            // A score from 7 down to 1 comes from the first listed substring found
                            // after position 0. A text matching none keeps -1.
                            int score = -1;

                            if (text.indexOf("Zhang") > 0) {
                                score = 7;
                            } else if (text.indexOf(39029) > 0) {
                                score = 6;
                            } else if (text.indexOf(31687) > 0) {
                                score = 4;
                            } else if (text.indexOf(33410) > 0) {
                                score = 3;
                            } else if (text.indexOf(31456) > 0) {
                                score = 2;
                            } else if (text.indexOf(21367) > 0) {
                                score = 1;
                            }

                            // Strictly greater, so among equal scores the first link wins; two
                            // texts scoring 4 keep the first one.
                            if (score > bestMatchScore) {
                                pageState.nextPageIndex = t.index;
                                pageState.nextPageUrl = t.text;
                                bestMatchScore = score;
                            }
                        }

                        // Drawn as link text of type 1, which gets a band only at the left margin.
                        addText(text, (byte)1, true);
                    } else if (currentForm != null) {
                        String trimmed = ((String)element).trim();

                        if (trimmed.length() > 0) {
                            // Kept untrimmed; with several non-blank texts in one anchor, the last
                            // one becomes the label.
                            anchorText = (String)element;
                        }
                    } else if ((pendingOptionValue != null) &&
                            (currentSelect != null)) {
                        String str = ((String)element).trim();

                        // The first option also becomes the select's shown label and current
                        // value, acting as the default choice.
                        if (currentSelect.options.isEmpty()) {
                            currentSelect.setLabel(str);
                            currentSelect.setText(pendingOptionValue);
                        }

                        currentSelect.options.put(pendingOptionValue, str);
                        pendingOptionValue = null;
                    } else if ((pendingRadioValue != null) &&
                            (currentSelect != null)) {
                        // The radio label is trimmed before use, like option labels.
                        element = ((String)element).trim();

                        if (currentSelect.options.isEmpty()) {
                            currentSelect.setLabel((String)element);
                            currentSelect.setText(pendingRadioValue);
                        }

                        currentSelect.options.put(pendingRadioValue,
                                                  (String)element);
                        pendingRadioValue = null;
                    } else if (inTitle) {
                        // Title text is both stored and drawn; a later card or title text replaces
                        // it.
                        pageState.title = (String)element;
                        addText(pageState.title, (byte)16, false);
                    } else if (inEmphasis) {
                        // Emphasised text uses type 26, which addMarker skips, so it gets no band.
                        addText((String)element, (byte)26, false);
                    } else {
                        addText((String)element, (byte)0, false);
                    }
                }
            }

            // Two rows of lineGap plus fontHeight are added below the last item's bottom.
            pageState.contentHeight = (cursorY + ((BrowserCanvas.lineGap +
                    BrowserCanvas.fontHeight) * 2));
        } catch (Exception e) {
            // Any exception stops the layout. The items added so far stay in pageState, which is
            // still returned.
            BrowserCanvas.showMessage(1000, "Error parsing page");
        } finally {
            // The caller's token vector is emptied on success and on failure.
            nodes.removeAllElements();
            // Clearing these stops an unclosed a, form, select or anchor from carrying over into
            // the next page.
            this.currentLink = null;
            this.currentForm = null;
            currentSubmission = null;
            currentSelect = null;
            pendingOptionValue = null;
            pendingRadioValue = null;
            this.anchorText = null;
            this.formAction = null;
        }

        // The same PageState object is returned by every call on this instance.
        return pageState;
    }

    private void newLine()
    {
        // Only moves down when something is on the current row, adding one rowHeight to cursorY.
        if (this.cursorX != 0) {
            this.cursorX = 0;
            this.cursorY += BrowserCanvas.rowHeight;
        }
    }

    /**
     * Null or blank text adds nothing and takes no item id. Otherwise the trimmed text takes the
     * next itemCount id.
     */
    private void addText(String text, byte type, boolean isLink)
    {
        // The length check guards the first pass; the trim below catches whitespace-only text.
        if ((text == null) || (text.length() <= 0)) {
            return;
        }

        text = text.trim();

        if (text.length() == 0) {
            return;
        }

        TextItem item = new TextItem(this.cursorX, this.cursorY, text, isLink,
                                     pageState.itemCount++, type);
        // The first character of the trimmed text chooses the marker type below.
        char c = text.charAt(0);

        // Link text starting at the left margin gets marker 12 or 15 by its first character, or
        // else alternates between 13 and 14.
        if ((item.contentX == BrowserCanvas.margin) && (type == 1)) {
            // Link text at the left margin: marker chosen by its first character
            if (c == 12304) {
                addMarker(item.rowY, item.bottomY, (byte)12);
            } else if ((c == 91) || (c == 42)) {
                addMarker(item.rowY, item.bottomY, (byte)15);
            } else {
                if (alternateBand) {
                    addMarker(item.rowY, item.bottomY, (byte)13);
                    alternateBand = !alternateBand;
                } else {
                    addMarker(item.rowY, item.bottomY, (byte)14);
                    alternateBand = !alternateBand;
                }
            }
        } else if ((item.contentX == BrowserCanvas.margin) &&
                (type == 0)) {
            // Plain text at the left margin: only single-row items get a marker
            if ((item.bottomY - item.rowY) < BrowserCanvas.rowHeight) {
                if (c == 12304) {
                    addMarker(item.rowY, item.bottomY, (byte)12);
                } else if ((c < 128) && (text.length() < 10) &&
                        (text.length() > 2) && (text.charAt(1) != '.') &&
                        (text.charAt(2) != '.')) {
                    addMarker(item.rowY, item.bottomY, (byte)15);
                }
            }
        } else {
            // All other text uses its own type as the marker. addMarker drops 0, 1 and 26, so text
            // off the margin of those types gets no band, while 2 and 16 do.
            addMarker(item.rowY, item.bottomY, type);
        }

        // Added last, so the cursor moves past this item only after its marker rows were taken.
        addBlock(item);
    }

    /**
     * y holds the start row and height the span plus one row. For example, rowY 40, bottomY 40
     * and rowHeight 20 give height 20.
     */
    private void addMarker(int startRow, int endRow, byte type)
    {
        // No marker for these text types
        if ((type == 0) || (type == 1) || (type == 26)) {
            return;
        }

        LayoutBox box = new LayoutBox();
        box.type = type;
        box.y = startRow;
        box.height = (endRow - startRow) + BrowserCanvas.rowHeight;
        // Bands are appended in page order alongside the items they cover.
        pageState.bands.addElement(box);
    }

    /**
     * Every visible item passes here. It is appended to items, and the cursor moves to its end.
     */
    private void addBlock(FormItem block)
    {
        pageState.items.addElement(block);
        // The next item continues on the same row where this one ended: x becomes its contentEnd
        // and y its bottomY.
        this.cursorX = block.contentEnd;
        this.cursorY = block.bottomY;
    }

    /**
     * tokens holds focusable items and tokenCount counts them. The first one added while focusIndex
     * is negative sets focusIndex to its position and focusItemIndex to its item id.
     */
    private void addItem(Token item)
    {
        pageState.tokens.addElement(item);

        if (pageState.focusIndex < 0) {
            pageState.focusIndex = pageState.tokenCount;
            pageState.focusItemIndex = item.index;
        }

        // tokenCount counts only focusable tokens, so it differs from itemCount, which also counts
        // plain text and images.
        pageState.tokenCount++;
    }

    /**
     * Resolve a link found in a page against the page's location.
     *
     * Absolute URLs and the special "prev", "ss:", "#", "sms:" and "tel:"
     * forms are returned unchanged; "wtai:" call links become "tel:" links.
     *
     * @param relativeUrl
     *            link as found in the page
     * @param root
     *            prefix used for links starting with a slash
     * @param base
     *            prefix used for other relative links
     *
     * @return the resolved URL, or "#" for a missing or empty link
     */
    public static String resolveUrl(String relativeUrl, String root, String base)
    {
        if ((relativeUrl == null) || (relativeUrl.trim().length() <= 0)) {
            return "#";
        }

        // Trimmed once, so every prefix test below ignores surrounding spaces.
        relativeUrl = relativeUrl.trim();

        /* Quick return for absolute URLs */
        if (relativeUrl.startsWith("http://")) {
            return relativeUrl;
        }

        if (relativeUrl.startsWith("https://")) {
            return relativeUrl;
        }

        // Any link beginning with these letters is returned unchanged, for example "preview.html"
        // as well as "prev".
        if (relativeUrl.startsWith("prev")) {
            return relativeUrl;
        }

        if (relativeUrl.startsWith("ss:")) {
            return relativeUrl;
        }

        if (relativeUrl.charAt(0) == 35) {
            return relativeUrl;
        }

        if (relativeUrl.startsWith("sms:")) {
            return relativeUrl;
        }

        if (relativeUrl.startsWith("tel:")) {
            return relativeUrl;
        }

        if (relativeUrl.startsWith("wtai:")) {
            if (relativeUrl.startsWith("wtai://wp//mc;")) {
                return "tel:" + relativeUrl.substring(14);
            }

            if (relativeUrl.startsWith("wtai://wp/mc;")) {
                return "tel:" + relativeUrl.substring(13);
            }

            // Other wtai links pass through unchanged.
            return relativeUrl;
        }

        /* Drop the fragment part */
        int pos = relativeUrl.indexOf('#');

        // "a.wml#top" becomes "a.wml". A link that starts with the fragment mark was already
        // returned above.
        if (pos != -1) {
            relativeUrl = relativeUrl.substring(0, pos);
        }

        /* Revert ampersand escape sequences */
        String newUrl = StringUtil.replace(relativeUrl, "&amp;", "&");

        /* Encode the part starting at the first '=' */
        pos = newUrl.indexOf('=');

        // Only text from the first '=' on, the '=' included, is encoded. For "p?q=a b", "p?q"
        // stays as is and "=a b" is encoded. A leading '=' (pos 0) is not encoded.
        if (pos > 0) {
            relativeUrl = newUrl;

            String pathPart = relativeUrl.substring(0, relativeUrl.indexOf('='));
            String queryPart = relativeUrl.substring(relativeUrl.indexOf('='));
            queryPart = StringUtil.encode(queryPart, true);
            newUrl = pathPart + queryPart;
        } else {
            relativeUrl = newUrl;
        }

        /* Paths starting with a slash are resolved against the root */
        if (newUrl.startsWith("/") || newUrl.startsWith("\\")) {
            newUrl = newUrl.substring(1);

            return root + newUrl;
        }

        // "./x.wml" gives base followed by "x.wml".
        if (newUrl.startsWith("./")) {
            newUrl = newUrl.substring(2);

            return base + newUrl;
        }

        if (newUrl.startsWith("..")) {
            int offset = base.length();
            base = base.substring(0, offset - 1);

            /* Discard ".." marker prefixes from the URL being composed */
            while (newUrl.startsWith("..")) {
                // Three characters are removed per step, or fewer when the link ends sooner, as
                // with a bare "..".
                newUrl = newUrl.substring(Math.min(3, newUrl.length()));

                offset = base.lastIndexOf('/', offset - 1);

                // Once the search lands on index 6, the base is no longer shortened; a trailing
                // '/' is added if it lacks one.
                if (offset != 6) {
                    base = base.substring(0, offset + 1);
                } else if (!base.endsWith("/")) {
                    base += "/";
                }
            }

            base += newUrl;

            return base;
        }

        // Any other link is appended to base, so "c.wml" gives base followed by "c.wml".
        return base + newUrl;
    }
}
