/*
 * Plain data holder with getters and setters; ProductCardAdapter reads label, description,
 * thumbnail, price and enabled from it to fill a card.
 */
package com.garveno.smarthdr;

/** A product card of the shop: label, description, banner drawable id, index, price, enabled (bought). */
class ImageSettings {
    private String label;
    private String description;
    private int thumbnail;
    private int index;
    /**
     * Display text rather than a number; it may stay null, and the adapter then shows an empty
     * string.
     */
    private String price;
    /**
     * When true the card shows the purchased text instead of the price.
     */
    private boolean enabled;

    String getLabel() { return label; }

    void setLabel(String label) { this.label = label; }

    String getDescription() { return description; }

    void setDescription(String description) { this.description = description; }

    int getThumbnail() { return thumbnail; }

    void setThumbnail(int thumbnail) { this.thumbnail = thumbnail; }

    int getIndex() { return index; }

    void setIndex(int index) { this.index = index; }

    String getPrice() { return price; }

    void setPrice(String price) { this.price = price; }

    boolean isEnabled() { return enabled; }

    void setEnabled(boolean enabled) { this.enabled = enabled; }
}
