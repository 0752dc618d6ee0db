package com.ralmetor.gushiwen;

import java.io.Serializable;

/**
 * One poem of a list: name, dynasty, author and the content as the inner HTML of its contson block.
 * Serializable, so it travels in an Intent to SharePictureActivity.
 */
public class GuShiWen implements Serializable
{
    private String name;
    private String dynasty;
    private String author;
    private String content;

    public GuShiWen(String name, String dynasty, String author, String content) {
        this.name = name;
        this.dynasty = dynasty;
        this.author = author;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getDynasty() {
        return dynasty;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }
}
