import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text. Type 0 (help) scrolls a line at a time with up and down, type 1
 * (dialogue) shows its text a few characters more each frame and waits for a key, and type 2
 * (stage intro, ending, About) scrolls up a pixel each frame until the last line has left the
 * top. Style 3 centres each line.
 */
public final class MenuWidget {
    public int style;
    public int yOffset;
    private final int type;
    private final int width;
    private final int height;
    private final int textColor;
    private final int outlineColor;
    private String[] lines;
    private int shownChars;
    private int totalChars;
    private int scroll;

    public MenuWidget(final int type, final int width, final int height, final int textColor, final int outlineColor, final int unusedA, final int unusedB) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
    }

    /**
     * Wraps the text into lines that fit the width in CanvasUtils.font, breaking at a space where
     * there is one, and starts it over.
     */
    public final void setText(final String text) {
        final Vector wrapped = new Vector();
        int start = 0;
        int lastSpace = -1;
        // Runs one past the end so the last line is added without a closing newline; empty text
        // still gives one empty line.
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\n') {
                wrapped.addElement(text.substring(start, i));
                start = i + 1;
                lastSpace = -1;
                continue;
            }
            if (text.charAt(i) == ' ') {
                lastSpace = i;
            }
            // A line breaks before the character that would overflow it; i > start keeps at least
            // one character on every line.
            if (i > start && CanvasUtils.font.substringWidth(text, start, i + 1 - start) > this.width) {
                // Breaks at the last space on this line and drops that space; with no space the
                // word itself is cut before character i.
                wrapped.addElement(text.substring(start, lastSpace > start ? lastSpace : i));
                start = lastSpace > start ? lastSpace + 1 : i;
                lastSpace = -1;
            }
        }
        this.lines = new String[wrapped.size()];
        wrapped.copyInto(this.lines);
        this.totalChars = 0;
        for (int i = 0; i < this.lines.length; ++i) {
            // One more per line, the same step draw takes off charsLeft, so the reveal ends
            // exactly as the last line is fully out.
            this.totalChars += this.lines[i].length() + 1;
        }
        this.shownChars = 0;
        this.scroll = 0;
    }

    /**
     * Scrolls the help text a line with up and down. The other types move in draw.
     */
    public final void update() {
        if (this.type == 0 && this.lines != null) {
            // Stops once the last line sits at the bottom of the box; text shorter than the box
            // never scrolls.
            final int maxScroll = Math.max(0, this.lines.length - this.height / CanvasUtils.fontHeight);
            if (GameCanvas.isKeyPressed(4100)) {
                this.scroll = Math.max(0, this.scroll - 1);
            } else if (GameCanvas.isKeyPressed(8448)) {
                this.scroll = Math.min(maxScroll, this.scroll + 1);
            }
        }
    }

    public final void draw(final Graphics graphics, final int x, final int y) {
        if (this.lines == null) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // clipRect only narrows the current clip, and the saved clip is restored at the end so
        // later drawing is not cut to this box.
        graphics.clipRect(x, y + this.yOffset, this.width, this.height);
        int lineY = y + this.yOffset;
        int first = 0;
        if (this.type == 0) {
            first = this.scroll;
        } else if (this.type == 2) {
            // Moves a pixel per drawn frame, so its speed follows repaints, not update; the first
            // draw is at offset 0.
            lineY -= this.scroll++;
        }
        if (this.type == 1 && this.shownChars < this.totalChars) {
            // Two characters per frame; this may pass totalChars, which isDone allows with >=.
            this.shownChars += 2;
        }
        int charsLeft = this.type == 1 ? this.shownChars : Integer.MAX_VALUE;
        for (int i = first; i < this.lines.length && charsLeft > 0; ++i) {
            // Cuts the line being revealed; the +1 below spends one character on each line break.
            final String line = this.lines[i].length() > charsLeft ? this.lines[i].substring(0, charsLeft) : this.lines[i];
            charsLeft -= this.lines[i].length() + 1;
            // Centred on the whole line's width, so a line being revealed does not shift as it
            // grows.
            final int lineX = this.style == 3 ? x + (this.width - CanvasUtils.getStringWidth(this.lines[i]) >> 1) : x;
            CanvasUtils.drawOutlinedString(graphics, line, lineX, lineY, this.textColor, this.outlineColor, 495);
            lineY += CanvasUtils.fontHeight;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Type 1 is done when it has no text, or when all of it is shown and a key is pressed; type 2
     * once its last line has scrolled out of the top.
     */
    public final boolean isDone() {
        if (this.lines == null) {
            return true;
        }
        switch (this.type) {
            case 1:
                return this.shownChars >= this.totalChars && GameCanvas.isKeyPressed(-1);
            case 2:
                return this.scroll >= this.lines.length * CanvasUtils.fontHeight;
            default:
                return false;
        }
    }

    /**
     * With no lines, draw shows nothing and isDone returns true.
     */
    public final void release() {
        this.lines = null;
    }
}
