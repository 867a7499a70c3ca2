/*
 * Turns an HTML byte stream into a flat Vector holding text runs as Strings and recognised tags as
 * PropertyMap objects, in document order. parse loops, alternating readText, which gathers
 * entity-decoded text up to the next '<', with tag handling that reads the name, attributes and,
 * for some tags, the body. The private readers share curChar, the last character read, which tells
 * the caller which stop ended a read. They also share hasMore, which any reader clears at end of
 * input to end the loop. An XML declaration, or a tag 2 content or charset value mentioning gb,
 * switches the reader out of utf8Mode.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class HtmlParser {
	
	/**
	 * Stop sets are tested with containsKey, so only the Character keys matter. A tag name ends at
	 * '>', space, '/', CR or LF.
	 */
	private Hashtable tagNameStops;
	
	/**
	 * Whitespace is not a stop here, so parseAttributes trims the name it gets back.
	 */
	private Hashtable attrNameStops;
	
	private Hashtable attrValueStops;
	
	/**
	 * readNonSpace returns its character instead of storing it, so callers assign curChar from its
	 * result themselves.
	 */
	private char curChar;
	
	private TagTable tagTable = TagTable.getInstance();
	
	/**
	 * Set by a declaration starting "<!d" or "<!D" followed by 'o', and never cleared; while set,
	 * parseScript skips script bodies instead of scanning them.
	 */
	private boolean inScript = false;
	
	private boolean hasMore;
	
	public HtmlParser() {
		this.tagNameStops = new Hashtable();
		this.attrNameStops = new Hashtable();
		this.attrValueStops = new Hashtable();
		this.tagNameStops.put(new Character('>'), new Character('>'));
		this.tagNameStops.put(new Character(' '), new Character(' '));
		this.tagNameStops.put(new Character('/'), new Character('/'));
		this.tagNameStops.put(new Character('\r'), new Character('\r'));
		this.tagNameStops.put(new Character('\n'), new Character('\n'));
		this.attrNameStops.put(new Character('='), new Character('='));
		this.attrNameStops.put(new Character('/'), new Character('/'));
		this.attrNameStops.put(new Character('>'), new Character('>'));
		this.attrValueStops.put(new Character(' '), new Character(' '));
		this.attrValueStops.put(new Character('/'), new Character('/'));
		this.attrValueStops.put(new Character('>'), new Character('>'));
	}
	
	/**
	 * Any exception ends parsing quietly, and the items gathered so far are still returned, with
	 * pending text flushed after the loop.
	 */
	public final Vector parse(InputStream in) {
		Vector items = new Vector();
		this.hasMore = true;
		StringBuffer text = new StringBuffer();
		char lastChar = 0;
		MixedCharsetReader reader = new MixedCharsetReader(in);
		try {
			while (hasMore) {
				// True means readText stopped on '<'. False means end of input, with the tail left
				// in text.
				if (this.readText(reader, text, '<')) {
					int tOpen = 0;
					// readNonSpace skips whitespace, so "< a" reads as tag "a". It returns 0 at
					// end of input.
					this.curChar = this.readNonSpace(reader);
					if (this.curChar == '!') {
						lastChar = (char) reader.read();
						if (lastChar == '-') {
							if ((char) reader.read() == '-') {
								// Only "<!--" is a comment. Any other "<!" form falls through and
								// is skipped to '>'.
								this.skipUntil(reader, "-->");
								continue;
							}
						} else if ((lastChar == 'D' || lastChar == 'd') && ((lastChar = (char) reader.read()) == 'O' || lastChar == 'o')) {
							this.inScript = true;
						}
						this.readUntilTagEnd(reader, '>');
						continue;
					}
					String tagName;
					// A closing tag takes everything up to '>' as its name and is marked tagType
					// 2.
					if (this.curChar == '/') {
						tOpen = 1;
						tagName = this.readUntilTagEnd(reader, '>');
					} else {
						// The "<?...?>" body is read only to look for "gb" past its first
						// position, then dropped.
						if (this.curChar == '?') {
							StringBuffer buf = new StringBuffer();
							this.readText(reader, buf, '>');
							String txt = buf.toString().trim();
							if (txt.indexOf("gb") > 0) {
								reader.utf8Mode = false;
							}
							continue;
						}
						// readNonSpace already consumed the first letter, so it is put back in
						// front. curChar is left on the stop that ended the name.
						tagName = this.curChar + this.readUntilAny(reader, tagNameStops);
					}
					int tagId;
					// Id 0 means TagTable does not know the name, and the rest of the tag is
					// skipped. A closing tag already consumed its '>', leaving curChar at '>'.
					if ((tagId = tagTable.getTagId(tagName)) == 0) {
						if (this.curChar != '>') {
							this.skipUntil(reader, ">");
						}
						continue;
					}
					PropertyMap pm = new PropertyMap(tagId);
					if (tOpen != 0) {
						pm.tagType = 2;
					}
					// Attributes are parsed only when the name ended on whitespace, not on '/' or
					// '>'.
					if (this.curChar == ' ' ||
							this.curChar == '\t' ||
							this.curChar == '\r' ||
							this.curChar == '\n') {
						this.parseAttributes(reader, pm);
					}
					// Anything left before '>' is discarded; a '/' here on an opening tag marks it
					// tagType 3.
					if (curChar != '>') {
						if (tOpen == 0 && curChar == '/') {
							pm.tagType = 3;
						}
						tagName = this.readUntilTagEnd(reader, '>');
					}
					// Bodies are skipped or handed to parseScript only for opening tags; other
					// tag types fall through to the last branch.
					if (tagId == 23 && pm.tagType == 1) {
						this.skipUntil(reader, "</style>");
					} else if (tagId == 24 && pm.tagType == 1) {
						this.parseScript(reader, items);
					} else if (tagId == 36 && pm.tagType == 1) {
						this.skipUntil(reader, "</object>");
					} else if (tagId == 2 && pm.tagType != 2) {
						String content = pm.get("content");
						String charset = pm.get("charset");
						// A tag 2 map is kept only when it has content, after the pending text is
						// flushed so the order holds.
						if (content != null) {
							if (content.toLowerCase().indexOf("charset=gb") >= 0) {
								reader.utf8Mode = false;
							}
							if (text.length() > 0) {
								items.addElement(text.toString());
								text.delete(0, text.length());
							}
							items.addElement(pm);
						}
						if (charset != null) {
							if (charset.toLowerCase().indexOf("gb") >= 0) {
								reader.utf8Mode = false;
								continue;
							}
						}
					} else {
						// Pending text goes out first, so each map follows the text that came
						// before it.
						if (text.length() > 0) {
							items.addElement(text.toString());
							text.delete(0, text.length());
						}
						items.addElement(pm);
					}
				}
			}
		} catch (Exception e) {
			
		} finally {
			try {
				reader.close();
			} catch (Exception e) { }
		}
		if (text.length() > 0) {
			items.addElement(text.toString());
		}
		return items;
	}
	
	/**
	 * Reads name/value pairs until a name comes back empty or one has no '='. For example, for `<a
	 * href="x" id=y>`, href takes the quoted x, then " id" trims to id, and y ends at '>' with
	 * done set.
	 */
	private void parseAttributes(MixedCharsetReader reader, PropertyMap pm) throws IOException {
		boolean done = false;
		while (!done) {
			String name = this.readUntilAny(reader, this.attrNameStops).trim().toLowerCase();
			if (name.length() == 0) {
			    done = true;
			} else {
				/* skip spaces */
				if (this.isWhitespace(this.curChar)) {
					this.curChar = this.readNonSpace(reader);
				}
				/* has attr value */
				if (this.curChar == '=') {
					StringBuffer vbuf = new StringBuffer();
					this.curChar = this.readNonSpace(reader);
					/* Sometimes the attr value is unquoted. It mostly happends
					 * with <img> tag. */
					boolean valueEnd = false;
					/* stop after this attribute unless the value ended with a space or a quote */
					done = true;
					while (this.hasMore) {
						/* treat tab as space */
						if (this.curChar == 0x0009) {
							this.curChar = 0x0020;
						}
						switch (this.curChar) {
						/* Unquoted values. */
						case ' ':
							pm.put(name, vbuf.toString());
							done = false;
							valueEnd = true;
							break;
						case '>':
						case '/':
							pm.put(name, vbuf.toString());
							done = true;
							valueEnd = true;
							break;
						/* Quoted values. */
						case '\'': 
						case '"':
							// A quote opens a value only at its start. Inside an unquoted value a
							// quote is dropped, so a=b"c stores bc.
							if (vbuf.length() == 0) {
								// The value is entity-decoded up to the same quote or a '<', and
								// curChar is left on that closer.
								this.readText(reader, vbuf, this.curChar);
								pm.put(name, vbuf.toString());
								done = false;
								valueEnd = true;
							}
							break;
						default:
							vbuf.append(this.curChar);
						}
						if (valueEnd) {
							break;
						}
						// If input ends inside an unquoted value, hasMore is cleared and the loop
						// exits without storing it.
						int code = reader.read();
						this.curChar = (char) code;
						if (code < 0) {
							this.hasMore = false;
						}
					}
				} else {
					done = true;
				}
			}
		}
	}
	
	
	/**
	 * Appends decoded text until stop or '<' and returns true, or until end of input and returns
	 * false. The stop character is consumed but not appended. Control characters are dropped, and
	 * runs of literal spaces collapse to one.
	 */
	private boolean readText(MixedCharsetReader reader, StringBuffer text, char stop) throws IOException {
		HtmlEntities entities = HtmlEntities.getInstance();
		int code;
		char preChar = 0;
		boolean ampFound = false;
		boolean nFound = false;
		boolean xFound = false;
		StringBuffer name = new StringBuffer();
		do {
			code = reader.read();
			if (code >= 0x0020) {
				this.curChar = (char) code;
				/* Treat tab as whitespace. */
				if (this.curChar == 0x0009) {
					this.curChar = 0x0020;
				}
				// Inside a reference, characters build up in name until ';'. For example, "&amp;"
				// looks up amp, and "&#65;" parses 65 in base 10 to give 'A'.
				if (ampFound) {
					if (this.curChar == ';') {
						ampFound = false;
					    Character cobj = null;
					    // An x right after '#' selects hex: &#65; and &#x41; both give 'A'.
					    if (nFound) {
					    	int base = 10;
							try {
								if (xFound) {
									base = 16;
								}
								int nv = Integer.parseInt(name.toString(), base);
								cobj = new Character((char)nv);
							} catch (NumberFormatException e) {
								
							}
						} else {
							cobj = entities.lookup(name.toString());
						}
						// A failed lookup, a failed number or a control result is written back as
						// '&', the name and ';'.
						if (cobj != null && cobj.charValue() >= 0x0020) {
							text.append(cobj);
						} else {
							text.append('&');
							text.append(name.toString());
							text.append(';');
						}
					    name.delete(0, name.length());
						nFound = false;
						xFound = false;
					} else if (this.isWhitespace(this.curChar)) {
						ampFound = false;
						text.append('&');
						text.append(name);
						text.append(this.curChar);
						name.delete(0, name.length());
					} else if (this.curChar == '#' && preChar == '&') {
						nFound = true;
					} else if (nFound) {
						if (preChar == '#') {
							char ch = this.curChar;
							if (Character.toLowerCase(ch) == 'x') {
								xFound = true;
							} else {
								name.append(ch);
							}
						} else {
							name.append(this.curChar);
						}
					} else {
						// Hitting stop or '<' inside a named reference emits the partial text and
						// still returns true.
						if (this.curChar == stop || this.curChar == '<') {
							text.append('&');
							if (name.length() > 0) {
								text.append(name);
							}
							return true;
						}
						name.append(this.curChar);
					}
				} else if (this.curChar == stop || this.curChar == '<') {
					return true;
				} else if (this.curChar == '&') {
					ampFound = true;
				} else if (this.curChar == 0x0020) {
					if (preChar != ' ') {
						text.append(this.curChar);
					}
				} else {
					switch (this.curChar) {
					default:
						text.append(this.curChar);
					}
				}
				preChar = this.curChar;
			}
		} while (code != -1);
		if (code < 0) {
			this.hasMore = false;
		}
		return false;
	}
	
	/**
	 * Collects the script body, looks for a location assignment and turns it into a redirect map.
	 * It always returns false.
	 */
	private boolean parseScript(MixedCharsetReader reader, Vector list) throws IOException {
		if (this.inScript) {
			this.skipUntil(reader, "</script>");
			return false;
		}
		StringBuffer buf = new StringBuffer();
		while (true) {
			// Each pass drops one character: first the body's first character, then the one after
			// each '<'. "</" ends the loop.
			int code = reader.read();
			if (code == '/' || code < 0) {
				break;
			} else {
				this.readText(reader, buf, '<');
			}
		}
		// The seven reads consume "script>" after "</".
		for (int i = 0; i < 7; ++i) {
			reader.read();
		}
		String script = buf.toString().trim();
		if (script != null && script.length() > 5) {
			int index = -1;
			int start = 0;
			int end = 0;
			// A quoted string after .location or cation.href becomes a tagType 3 tag 2 map;
			// window.location="a.html" gives content 0;URL=a.html.
			index = script.indexOf(".location");
			if (index == -1) {
				index = script.indexOf("cation.href");
			}
			if (index != -1) {
				// The earlier of the first double or single quote after the match opens the URL.
				// The same quote closes it, or else the next single quote.
				start = script.indexOf('"', index);
				int single = script.indexOf('\'', index);
				if (start == -1 || (single != -1 && single < start)) {
					start = single;
				}
				if (start != -1) {
					end = script.indexOf(script.charAt(start), start + 1);
					if (end == -1) {
						end = script.indexOf('\'', start + 1);
					}
					if (end != -1) {
						String url = script.substring(start + 1, end);
						PropertyMap map = new PropertyMap(2);
						map.tagType = 3;
						map.put("content", "0;URL=" + url);
						list.addElement(map);
					}
				}
			}
		}
		return false;
	}
	
	private String readUntilAny(MixedCharsetReader reader, Hashtable stops) throws IOException {
		boolean found = false;
		int code;
		StringBuffer buf = new StringBuffer();
		do {
			code = reader.read();
			this.curChar = (char) code;
			found = stops.containsKey(new Character(this.curChar));
			if (!found) {
				if (code >= 0x0020) {
					buf.append(this.curChar);
				}
			}
		} while (!found && code != -1);
		if (code < 0) {
			hasMore = false;
		}
		return buf.toString();
	}
	
	/**
	 * Keeps a sliding window of the last stop.length() lowercased characters. Source case is
	 * ignored, but stop must be given in lowercase. Control characters never enter the window, so
	 * "</sty\nle>" still matches.
	 */
	private void skipUntil(MixedCharsetReader reader, String stop) throws IOException {
		StringBuffer buf = new StringBuffer();
		int n = 0;
		do {
			n = reader.read();
			if (n >= 0x0020) {
				this.curChar = (char) n;
				buf.append(Character.toLowerCase(this.curChar));
				if (buf.length() > stop.length()) {
					buf.deleteCharAt(0);
				}
			}
		} while (n != -1 && stop.compareTo(buf.toString()) != 0);
		if (n < 0) {
			hasMore = false;
		}
	}
	
	/**
	 * Reads up to and including '>' and returns the text before it without control characters.
	 */
	private String readUntilTagEnd(MixedCharsetReader reader, char stop) throws IOException {
		int code;
		StringBuffer buf = new StringBuffer();
		do {
			code = reader.read();
			if (code >= 0x0020) {
			    this.curChar = (char) code;
			    if (this.curChar == '>') {
			    	break;
			    }
			    buf.append(this.curChar);
			}
		} while (code != -1);
		if (code < 0) {
			hasMore = false;
		}
		return buf.toString();
	}
	
	/**
	 * Returns the first character above space, or 0 once input is exhausted or hasMore was already
	 * false.
	 */
	private char readNonSpace(MixedCharsetReader reader) throws IOException {
		int code;
		while (this.hasMore) {
			code = reader.read();
			if (code < 0) {
				this.hasMore = false;
				continue;
			} else if (code > 0x0020) {
				return (char) code;
			}
		}
		return 0;
	}
	
	private static boolean isWhitespace(char c) {
		return (c == ' ' || c == '\t' || c == '\r' || c == '\n');
	}
}
