/*
 * Converts mail bodies between plain text and HTML, and builds the page that shows one. htmlToText
 * walks the parsed tree with a visitor whose two counters track hidden and preformatted elements,
 * writing into one builder through appendCollapsed and startLine, then tidies the blank space.
 * textToHtml runs the link pattern over the text and passes the pieces between and inside matches
 * to appendEscaped. No state is kept between calls.
 */
package net.cynefen.ares.mail.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts mail bodies between plain text and HTML.
 */
public class HtmlConverter {

    /**
     * Elements whose content starts and ends on a line of its own.
     */
    private static final Set<String> BLOCK_TAGS = new HashSet<String>(Arrays.asList(
            "address", "article", "aside", "blockquote", "center", "dd", "div", "dl", "dt",
            "fieldset", "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6", "header",
            "hr", "li", "main", "nav", "ol", "p", "pre", "section", "table", "tr", "ul"));

    /**
     * Elements whose content is not shown.
     */
    private static final Set<String> HIDDEN_TAGS = new HashSet<String>(Arrays.asList(
            "head", "script", "style", "title", "noscript"));

    private static final Pattern WEB_URL = Pattern.compile(
            "(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]}']");

    private HtmlConverter() {
    }

    /**
     * The text a reader sees in the HTML: block elements and {@code <br>} give line breaks,
     * hidden parts (head, style, script) are left out, entities are decoded and runs of white
     * space outside {@code <pre>} become one space. At most one empty line is kept between
     * paragraphs; the result is trimmed. Null gives null.
     */
    public static String htmlToText(String html) {
        if (html == null) {
            return null;
        }
        // Jsoup.parse builds a whole document with head and body even from a fragment; head is in
        // HIDDEN_TAGS, so its title and styles never reach the text.
        Document document = Jsoup.parse(html);
        final StringBuilder out = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            // Depth of hidden elements the walk is inside. Every hidden tag is counted, nested
            // ones too, so a script inside noscript still balances on the way out.
            private int hidden = 0;
            // Depth of pre elements outside hidden parts; while above zero, text keeps its own
            // spaces and line breaks.
            private int pre = 0;

            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode) {
                    if (hidden > 0) {
                        return;
                    }
                    TextNode textNode = (TextNode) node;
                    if (pre > 0) {
                        out.append(textNode.getWholeText());
                    } else {
                        // Outside pre, each run of white space becomes one space, and none is
                        // written at a line start: "  a \n b" after a line break gives "a b".
                        appendCollapsed(out, textNode.getWholeText());
                    }
                } else if (node instanceof Element) {
                    String tag = ((Element) node).normalName();
                    if (HIDDEN_TAGS.contains(tag)) {
                        hidden++;
                    } else if (hidden == 0) {
                        // br adds a break even at a line start, so two br in a row leave an empty
                        // line.
                        if ("br".equals(tag)) {
                            out.append('\n');
                        } else if (BLOCK_TAGS.contains(tag)) {
                            startLine(out);
                        }
                        if ("pre".equals(tag)) {
                            pre++;
                        }
                    }
                }
            }

            @Override
            public void tail(Node node, int depth) {
                if (node instanceof Element) {
                    String tag = ((Element) node).normalName();
                    // The tests are the same as in head, so each counter change here undoes the
                    // one made on entering the element; a node has the same hidden count at its
                    // head and at its tail.
                    if (HIDDEN_TAGS.contains(tag)) {
                        hidden--;
                    } else if (hidden == 0) {
                        if ("pre".equals(tag)) {
                            pre--;
                        }
                        if ("p".equals(tag) || tag.matches("h[1-6]")) {
                            // paragraphs and headings are followed by an empty line
                            startLine(out);
                            // The extra break makes the empty line: "<p>a</p><p>b</p>" builds
                            // "a\n\nb\n\n", and the trim below turns it into "a\n\nb".
                            out.append('\n');
                        } else if (BLOCK_TAGS.contains(tag)) {
                            startLine(out);
                        }
                    }
                }
            }
        }, document);

        // Non-breaking spaces become spaces only here. Character.isWhitespace is false for them,
        // so appendCollapsed kept each one, and a run of &nbsp; still shows as several spaces.
        String text = out.toString().replace('\u00a0', ' ');
        // no trailing blanks on a line, and at most one empty line in a row
        text = text.replaceAll("[ \\t]+\n", "\n").replaceAll("\n{3,}", "\n\n");
        return text.trim();
    }

    /**
     * The plain text as an HTML fragment: a {@code <div class="k9mail">} holding the text with
     * its special characters escaped, line breaks ({@code \r\n}, {@code \n} or {@code \r}) as
     * {@code <br />}, runs of spaces and tabs kept, and web addresses made links. Null is
     * taken as empty text.
     */
    public static String textToHtml(String text) {
        if (text == null) {
            text = "";
        }
        // Line endings are unified first, so \r\n gives one <br /> and not two, and the link
        // pattern and the space rule in appendEscaped only ever see \n.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder html = new StringBuilder(normalized.length() + 64);
        html.append("<div class=\"k9mail\">");
        Matcher matcher = WEB_URL.matcher(normalized);
        int start = 0;
        while (matcher.find()) {
            appendEscaped(html, normalized, start, matcher.start());
            String url = matcher.group();
            String href = url.regionMatches(true, 0, "www.", 0, 4) ? "http://" + url : url;
            html.append("<a href=\"");
            // The href is escaped as well, so an & in a query becomes &amp;. A match holds no
            // white space, so no <br /> or &nbsp; ends up in it.
            appendEscaped(html, href, 0, href.length());
            html.append("\">");
            appendEscaped(html, url, 0, url.length());
            html.append("</a>");
            start = matcher.end();
        }
        appendEscaped(html, normalized, start, normalized.length());
        html.append("</div>");
        return html.toString();
    }

    /**
     * A whole HTML page for showing a mail body: UTF-8, scaled to the screen width, long lines
     * and words wrapped, images no wider than the screen, with the body content inside.
     */
    public static String wrapMessageContent(CharSequence messageContent) {
        // The content goes in as it is, with no escaping; null gives an empty body.
        return "<html><head>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />"
                + "<style type=\"text/css\">"
                + "body { word-wrap: break-word; overflow-wrap: break-word; }"
                + " pre { white-space: pre-wrap; }"
                + " img { max-width: 100%; height: auto; }"
                + "</style>"
                + "</head><body>"
                + (messageContent == null ? "" : messageContent)
                + "</body></html>";
    }

    /**
     * Appends text with each run of white space as one space, and none at the start of a line.
     */
    private static void appendCollapsed(StringBuilder out, String text) {
        // Whether a space is written depends on the builder's last character, so white space still
        // collapses across text nodes: "a " followed by " b" gives "a b".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                int len = out.length();
                if (len > 0 && out.charAt(len - 1) != ' ' && out.charAt(len - 1) != '\n') {
                    out.append(' ');
                }
            } else {
                out.append(c);
            }
        }
    }

    /**
     * Ends the current line unless the output is empty or already at a line start.
     */
    private static void startLine(StringBuilder out) {
        int len = out.length();
        if (len > 0 && out.charAt(len - 1) != '\n') {
            out.append('\n');
        }
    }

    /**
     * Appends text.substring(from, to) escaped for HTML; a line break becomes {@code <br />}, a
     * tab four {@code &nbsp;}, and a space that follows another space or starts a line becomes
     * {@code &nbsp;} so that it is not collapsed.
     */
    private static void appendEscaped(StringBuilder html, String text, int from, int to) {
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    html.append("&lt;");
                    break;
                case '>':
                    html.append("&gt;");
                    break;
                case '&':
                    html.append("&amp;");
                    break;
                case '"':
                    html.append("&quot;");
                    break;
                case '\'':
                    html.append("&#39;");
                    break;
                case '\n':
                    html.append("<br />");
                    break;
                case '\t':
                    html.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                    break;
                case ' ':
                    // prev is read from the whole string, not from the range: index 0 counts as a
                    // line start, and a space right after a link looks at the link's last
                    // character. "a  b" gives "a &nbsp;b", because the first space follows a
                    // letter and the second follows a space.
                    char prev = i > 0 ? text.charAt(i - 1) : '\n';
                    html.append(prev == ' ' || prev == '\n' || prev == '\t' ? "&nbsp;" : " ");
                    break;
                default:
                    html.append(c);
                    break;
            }
        }
    }
}
