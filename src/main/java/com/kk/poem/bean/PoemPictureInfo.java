/*
 * Holds a template's title block and text block, each with its own FontInfo, plus a flag. The text
 * fields have setters so the user's words can be put into a loaded template. The font blocks have
 * no setters and are only read.
 */
package com.kk.poem.bean;

/**
 * A picture template (JSON in the assets) with the title and text the user fills in.
 * largerFontSize marks a template whose font sizes were already enlarged for a larger font.
 */
public class PoemPictureInfo {
    private TitleInfo title;
    private ContentInfo content;
    /**
     * Defaults to false, so a freshly loaded template counts as not yet enlarged.
     */
    private boolean largerFontSize;

    /** Font settings of a text block. */
    public static class FontInfo {
        private int fontSize;

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }
    }

    /** The title block. */
    public static class TitleInfo {
        private String title;
        private FontInfo fontInfo;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Null when the template has no font block for the title, since nothing here creates one.
         */
        public FontInfo getFontInfo() {
            return fontInfo;
        }
    }

    /** The text block. */
    public static class ContentInfo {
        private String content;
        private FontInfo fontInfo;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * Likewise null when the template has no font block for the text.
         */
        public FontInfo getFontInfo() {
            return fontInfo;
        }
    }

    public TitleInfo getTitle() {
        return title;
    }

    public ContentInfo getContent() {
        return content;
    }

    public boolean isLargerFontSize() {
        return largerFontSize;
    }

    public void setLargerFontSize(boolean largerFontSize) {
        this.largerFontSize = largerFontSize;
    }
}
