package com.example.pstvcm;

/**
 * One TV channel as channels.php lists it: id, name, logo image and the three colours of its
 * player (label background, ticker background, text). All values are the server's strings.
 */
public class ChannelModel {

    private final String id;
    private final String name;
    private final String image;
    private final String color;
    private final String color2;
    private final String textcolor;

    public ChannelModel(String id,
                        String name,
                        String image,
                        String color,
                        String color2,
                        String textcolor) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.color = color;
        this.color2 = color2;
        this.textcolor = textcolor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getColor() {
        return color;
    }

    public String getColor2() {
        return color2;
    }

    public String getTextcolor() {
        return textcolor;
    }
}
