/*
 * Reads one lenient JSON value from a string, walking it with a single cursor pos that every
 * helper moves. next returns 0 once the text is exhausted, and callers treat that 0 as end of
 * input; back undoes one step so a peeked character can be read again. nextClean skips whitespace
 * and comments before each token. nextValue dispatches on that first character and recurses for
 * array elements, object keys and values. Beyond strict JSON it accepts comments, single quotes,
 * bare words, '=' separators and trailing separators.
 */
package mojo.facebook;

import mojo.NumberWriter;
import mojo.TextBuilder;
import mojo.util.ObjectList;
import mojo.util.ObjectMap;

final class JsonParser
{
    /**
     * Shared instance returned for every "[]", so adding to one empty result changes all of them.
     */
    private static final ObjectList EMPTY_ARRAY = new ObjectList(0);

    private String text;
    private int pos;

    public JsonParser(String text)
    {
        this.pos = 0;
        this.text = text;
    }

    /**
     * Returns the nbChars characters at pos and moves past them. It throws unless at least nbChars
     * + 1 characters remain; inside a string escape, the closing quote fills that extra place.
     */
    private String readChars(int nbChars) throws FacebookException {
        int from = pos;
        int to = (from + nbChars);
        if (to >= text.length()) {
            throw new FacebookException(errorAt("Substring bounds error"));
        }
        pos += nbChars;
        return text.substring(from, to);
    }

    /**
     * Builds the text of every parse error: the reason, the cursor position and the whole input.
     */
    private String errorAt(String s) {
        TextBuilder buf = new TextBuilder(s);
        buf.append(" at character ");
        NumberWriter.writeDecimal(buf, pos);
        buf.append(" of ");
        buf.append(text);
        return buf.toString();
    }

    private void back()
    {
        if (pos > 0) {
            --pos;
        }
    }

    /**
     * Once pos reaches the end this returns 0 without advancing, so a literal NUL in the text
     * reads the same as end of input.
     */
    private char next()
    {
        char result;
        if (pos < text.length()) {
            result = text.charAt(pos);
            ++pos;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Skips every character at or below a space except 0, along with block, "//" and "#" comments.
     * At end of text it returns 0 rather than throwing.
     */
    private char nextClean() throws FacebookException {
        skipping: for (;;) {
            char c = next();
            switch (c) {
            case '/':
                switch (next()) {
                case '*':
                    for (;;) {
                        char c2 = next();
                        if (c2 == 0) {
                            throw new FacebookException(errorAt("Unclosed comment."));
                        }
                        if (c2 == '*') {
                            if (next() == '/') {
                                break;
                            }
                            back();
                        }
                    }
                    continue skipping;
                case '/':
                    for (;;) {
                        char c2 = next();
                        // A line comment also ends at end of text, after which the outer loop
                        // returns 0.
                        if (c2 == '\n' || c2 == '\r' || c2 == 0) {
                            continue skipping;
                        }
                    }
                // A lone '/' is not a comment: the following character is pushed back and '/'
                // itself is returned.
                default:
                    back();
                    c = '/';
                }
                return c;
            case '#':
                for (;;) {
                    char c2 = next();
                    if (c2 == '\n' || c2 == '\r' || c2 == 0) {
                        continue skipping;
                    }
                }
            default:
                if (c == 0 || c > ' ') {
                    return c;
                }
            }
        }
    }

    /**
     * Parses one value: String, ObjectList, ObjectMap, Boolean, Long (never Integer), Double (a number with
     * a fraction or an exponent), null or a bare-word String. Afterwards pos sits just past the value.
     */
    public final Object nextValue() throws FacebookException {
        char c = nextClean();
        Object result;
        String token;
        switch (c) {
            // Either quote may open a string, and only the same quote closes it, so "it's" inside
            // double quotes stays whole. A raw line break or end of text inside the string is an
            // error.
            case '"':
            case '\'':
                TextBuilder sb = new TextBuilder();
                readString: for (;;) {
                    char c2 = next();
                    switch (c2) {
                    case 0:
                        // fall through: unterminated
                    case '\n':
                        // fall through: unterminated
                    case '\r':
                        throw new FacebookException(errorAt("Unterminated string"));
                    case '\\':
                        c2 = next();
                        switch (c2) {
                        case 'b':
                            sb.append('\b');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 'u':
                            sb.append((char) Integer.parseInt(readChars(4), 16));
                            break;
                        case 'x':
                            sb.append((char) Integer.parseInt(readChars(2), 16));
                            break;
                        default:
                            sb.append(c2);
                            break;
                        }
                        break;
                    default:
                        if (c2 == c) {
                            result = sb.toString();
                            break readString;
                        }
                        sb.append(c2);
                        break;
                    }
                }
            break;

        // JsonArray parsing
        case '[':
            // Steps back so the check below re-reads the opening bracket.
            back();
            ObjectList array = new ObjectList();
            result = array;
            if (nextClean() == '[') {
                if (nextClean() == ']') {
                    result = EMPTY_ARRAY;
                    break;
                } else {
                    back();
                    for (;;) {
                        // A separator where an element should be records null, so "[,1]" gives
                        // [null, 1].
                        if (nextClean() == ',') {
                            back();
                            array.add(null);
                        } else {
                            back();
                            array.add(nextValue());
                        }
                        switch (nextClean()) {
                            // ';' counts as ','; a separator right before ']' ends the array, so
                            // "[1,]" gives [1].
                            case ',': case ';':
                                if (nextClean() != ']') {
                                    back();
                                    continue;
                                }
                                break;
                            case ']':
                                break;
                            default:
                                throw new FacebookException(errorAt("Expected a ',' or ']'"));
                        }
                        break;
                    }
                }
            } else {
                throw new FacebookException(errorAt("A JSONArray text must start with '['"));
            }
            break;

        // JsonObject parsing
        case '{':
            back();
            ObjectMap object = new ObjectMap();
            result = object;
            if (nextClean() != '{') {
                throw new FacebookException(errorAt("A JSONObject text must begin with '{'"));
            } else {
                for (;;) {
                    switch (nextClean()) {
                    case 0:
                        throw new FacebookException(errorAt("A JSONObject text must end with '}'"));
                    case '}':
                        break;
                    default:
                        back();
                        // Keys are parsed as any value and converted with toString, so unquoted
                        // keys such as {a:1} are accepted. "{}" yields a new empty map, not a
                        // shared one.
                        String key = nextValue().toString();
                        // The key is followed by ':'. We will also tolerate the use of a '='
                        // or '=>'.
                        char c2 = nextClean();
                        if (c2 == '=') {
                            if (next() != '>') {
                                back();
                            }
                        }
                        else if (c2 != ':') {
                            throw new FacebookException(errorAt("Expected a ':' after a key"));
                        }
                        object.put(key, nextValue());

                        // Pairs are separated by ','. We will also tolerate ';'.
                        switch (nextClean()) {
                        case '}':
                            break;
                        case ',':
                            // fall through
                        case ';':
                            // A separator right before '}' closes the object, so {"a":1,} holds
                            // one pair.
                            if (nextClean() == '}') {
                                break;
                            }
                            back();
                            continue;
                        default:
                            throw new FacebookException(errorAt("Expected a ',' or '}'"));
                        }
                    }
                    break;
                }
            }
            break;
        default:
            // A bare word runs until a character below space or one of the listed delimiters.
            // Inner spaces are kept and only the ends are trimmed, so "abc def," yields "abc def".
            // The stopping character is pushed back for the caller.
            sb = new TextBuilder();
            for (char b = c;
                 b >= ' ' && ",:]}/\\\"[{;=#".indexOf(b) < 0;
                 b = next()) {
                sb.append(b);
            }
            back();
            token = sb.toString().trim();
            if (token.equals("")) {
                throw new FacebookException(errorAt("Missing value."));
            }
            if (token.equalsIgnoreCase("true")) {
                result = Boolean.TRUE;
            } else if (token.equalsIgnoreCase("false")) {
                result = Boolean.FALSE;
            } else if (token.equalsIgnoreCase("null")) {
                result = null;
            } else if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+') {
                if (token.indexOf('.') >= 0 || token.indexOf('e') >= 0 || token.indexOf('E') >= 0) {
                    result = Double.valueOf(token);
                } else {
                    long num = NumberWriter.parseLong(token);
                    result = (num <= Integer.MAX_VALUE && num >= Integer.MIN_VALUE) ? new Integer((int) num) : new Long(num);
                }
            } else {
                // Any other word, true, false and null aside in any letter case, is returned as
                // the String itself.
                result = token;
            }
            break;
        }
        return result;        
    }
}
