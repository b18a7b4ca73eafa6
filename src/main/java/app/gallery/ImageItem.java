package app.gallery;

/**
 * One picture of the gallery, by its path.
 */
class ImageItem {
    String path;
    public ImageItem(String path) {
        this.path = path;
    }
    public String getPath() {
        return path;
    }
}
