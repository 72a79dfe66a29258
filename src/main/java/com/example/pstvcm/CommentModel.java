package com.example.pstvcm;

/**
 * One comment row: the server's id ("" for a comment added locally), the writer's name, the text
 * and its date as the server gives it.
 */
public class CommentModel {

    private final String id;
    private final String name;
    private final String message;
    private final String date;

    public CommentModel(String id, String name, String message, String date) {
        this.id = id;
        this.name = name;
        this.message = message;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
