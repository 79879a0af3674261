/*
 * Holds the parameters of a point-of-interest search: keyword, types and city text, a sort rule,
 * page size, page number and three flags. Setters store any value, while the getters for sortrule,
 * offset and page clamp into fixed ranges, so out-of-range input is corrected when read rather
 * than rejected.
 */
package com.zalrevio.libgaodemaptcrender.bean;

public class POIParams {

    private String keywords;
    private String types;
    private String city;
    private int sortrule = 0;
    private int offset = 20;
    private int page = 1;
    private boolean requireExtension = false;
    private boolean cityLimit = false;
    private boolean requireSubPOIs = false;

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTypes() {
        return types;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public int getSortrule() {
        // Any value other than 0 or 1 reads back as 0; for example setSortrule(5) gives
        // getSortrule() == 0.
        if (sortrule != 0 && sortrule != 1) return 0;
        return sortrule;
    }

    public void setSortrule(int sortrule) {
        this.sortrule = sortrule;
    }

    public int getOffset() {
        // Clamped to 1..25: setOffset(40) reads as 25, and setOffset(0) or a negative value reads
        // as 1.
        return Math.max(1, Math.min(25, offset));
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getPage() {
        // Clamped to 1..100, so page 0 reads as 1 and page 150 reads as 100.
        return Math.max(1, Math.min(100, page));
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isRequireExtension() {
        return requireExtension;
    }

    public void setRequireExtension(boolean requireExtension) {
        this.requireExtension = requireExtension;
    }

    public boolean isCityLimit() {
        return cityLimit;
    }

    public void setCityLimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
    }

    public boolean isRequireSubPOIs() {
        return requireSubPOIs;
    }

    public void setRequireSubPOIs(boolean requireSubPOIs) {
        this.requireSubPOIs = requireSubPOIs;
    }
}
