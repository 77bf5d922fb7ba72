package com.bloomreef.slider.model;

/**
 * One picture of a {@link com.bloomreef.slider.ui.Slider}: a local file path or a URL, the corner
 * radius in pixels it is drawn with, and its caption.
 */
public class Slide {
    private final int id;
    private final String imageUrl;
    private final int imageCorner;
    private final String description;

    public Slide(int id, String imageUrl, int imageCorner, String description) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.imageCorner = imageCorner;
        this.description = description;
    }

    public int getId() { return id; }

    public String getImageUrl() { return imageUrl; }

    public int getImageCorner() { return imageCorner; }

    public String getDescription() { return description; }
}
