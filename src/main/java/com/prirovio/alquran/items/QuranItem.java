/*
 * Mutable holder for an entry's title, content and source text. The constructor and setters store
 * the given strings as they are, with no checks.
 */
package com.prirovio.alquran.items;

public class QuranItem {
    private String title, content;
    private String source;

    public QuranItem(String title, String content, String source) {
        this.title = title;
        this.content = content;
        this.source = source;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
