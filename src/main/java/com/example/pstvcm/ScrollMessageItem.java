/*
 * An immutable record of one scroll message, built by the activity from each element of the
 * server's "messages" array and read by the adapter to fill a row. All fields are set once in the
 * constructor, and missing JSON values arrive as empty strings or 0.
 */
package com.example.pstvcm;

public class ScrollMessageItem {

    private final String id;
    private final String company;
    private final String message;
    private final String createdAt;
    /**
     * The adapter treats 1 as active and every other value as inactive.
     */
    private final int status;
    private final String tvChannel;

    public ScrollMessageItem(String id,
                             String company,
                             String message,
                             String createdAt,
                             int status,
                             String tvChannel) {
        this.id = id;
        this.company = company;
        this.message = message;
        this.createdAt = createdAt;
        this.status = status;
        this.tvChannel = tvChannel;
    }

    public String getId() {
        return id;
    }

    public String getCompany() {
        return company;
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getStatus() {
        return status;
    }

    public String getTvChannel() {
        return tvChannel;
    }
}
