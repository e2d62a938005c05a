/*
 * A single static dialog drawn on a MIDP Graphics in one of three modes: a selectable item list, a
 * paged message under a title header, or a bordered text box. initialize must run first to set the
 * fonts, the palette and the arrow image. A show method then calls reset and sets the geometry,
 * and addItem or setMessage fills in the content. paint is called each frame and dispatches on the
 * mode, redrawing most parts only while GameStore.redrawNeeded is set. Text is wrapped by
 * wrapLines into pages, and scroll moves between pages and copies the list selection from
 * GameStore.menuChoice. While GameStore's state is 1, box arguments, message and page are recorded
 * in public fields for restore.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
  private static final int MODE_NONE = 0;
  private static final int MODE_LIST = 1;
  private static final int MODE_MESSAGE = 2;
  private static final int MODE_BOX = 3;
  private static final int HEADER_HEIGHT = 30;
  private static final int ICON_SPACING = 8;
  private static final int TEXT_SPACING = 8;

  private static final int DEFAULT_MARGIN = 8;

  /**
   * Sentinel title ids for setIconAndTextId: ICON_ONLY draws just the centered icon, and NO_TEXT
   * keeps the current lines, which are null after reset, so no title is drawn.
   */
  private static final int ICON_ONLY = -2;
  private static final int NO_TEXT = -1;

  private static final int ALIGN_LEFT = 0;
  private static final int ALIGN_CENTER = 1;

  /**
   * Index of the GameStore flag compared with LTR and RTL; RTL mirrors x positions from the right
   * edge and switches anchors to RIGHT.
   */
  private static final int FLAG_LAYOUT = 4;
  private static final int LTR = 0;
  private static final int RTL = 1;

  private static final int ITEM_TYPE_SUPER = 2;

  /**
   * Indices into the palette given to initialize, which must have at least nine entries because
   * the border color is read at index 8.
   */
  private static final int HEADER_TEXT_INDEX = 0;
  private static final int HEADER_BACKGROUND_INDEX = 1;
  private static final int TEXT_COLOR_INDEX = 2;
  private static final int BOX_BACKGROUND_INDEX = 4;
  private static final int SUPER_HIGHLIGHT_COLOR_INDEX = 5;
  private static final int BOX_BORDER_INDEX = 8;
  private static final int SELECTED_ITEM_BACKGROUND_INDEX = 6;
  private static final int SELECTED_ITEM_TEXT_INDEX = 7;

  /**
   * Slots of overrideColors; a value of -1 means the matching palette color is used instead.
   */
  private static final int OVERRIDE_TEXT = 0;
  private static final int OVERRIDE_BACKGROUND = 1;
  private static final int OVERRIDE_BORDER = 2;

  /**
   * Side of one square arrow frame in scrollIcon, and the space kept above and below text for the
   * arrows.
   */
  private static final int CARET_HEIGHT = 18;

  private static final int[] overrideColors = new int[3];

  /**
   * Top of the header; set to 0 when a title is set and to -1 by reset.
   */
  private static int topOffset = -1;
  private static int bottomMargin;

  /**
   * Starts at -1, so paint draws nothing before the first show call, as it does for MODE_NONE.
   */
  private static int mode = -1;
  private static Font titleFont;
  private static Font bodyFont;

  private static String[] lines;
  private static int[] palette;
  private static int alignMode = ALIGN_LEFT;

  private static boolean paged;
  private static boolean atEnd;
  private static int pageIndex;
  private static Image scrollIcon;

  private static int itemCount = 0;
  private static int selectedIndex = 0;

  /**
   * Time the header's line-by-line animation started; 0 makes the next header paint restart it.
   */
  private static long startTime;

  /**
   * Per-item arrays sized by the capacity passed to showList or showListText; the maximum icon
   * sizes grow with each added item.
   */
  private static Image[] itemIcons;
  private static String[][] itemLines;
  private static int[] itemTypes;
  private static int maxIconHeight;
  private static int maxIconWidth;

  /**
   * Pages built by setMessage; paintPages reads pages[pageIndex], so setMessage must run before a
   * message or box is painted.
   */
  private static String[][] pages;
  private static int textWidth = -1;

  private static int originX = -1;
  private static int originY = -1;

  /**
   * -1 means unset; when a title is set, an unset width or height becomes the screen size before
   * clamping.
   */
  private static int width = -1;
  private static int height = -1;
  private static int headerHeight = -1;

  /**
   * Only zero versus nonzero matters: with 0 a box draws its text without background or border.
   */
  private static int alpha = -1;

  public static Image icon;

  /**
   * Must run before any show call, since wrapping and painting use these fonts and the palette,
   * which is kept by reference, not copied.
   */
  public static void initialize(int[] colors) {
    titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    bottomMargin = 20;
    palette = colors;
    scrollIcon = ResourceArchive.getImage(0);
    GameStore.redrawNeeded = true;
  }

  public static void paint(Graphics g) {
    switch (mode) {
      case MODE_LIST:
        paintList(g);
        break;
      case MODE_MESSAGE:
        paintMessage(g);
        break;
      case MODE_BOX:
        paintBox(g);
        break;
    }

    // Every change in this class sets GameStore.redrawNeeded and painting clears it. Parts drawn
    // under that flag are redrawn after a change and skipped on later frames until it is set
    // again. MODE_NONE paints nothing.
    GameStore.redrawNeeded = false;
  }

  /**
   * Opens an empty list with room for itemCount items; fill it with addItem.
   */
  public static void showList(int itemCount, Image icon, int titleId, int align, int x, int y, int w, int h, String text) {
    Dialog.itemCount = 0;
    reset();
    itemIcons = new Image[itemCount];
    itemLines = new String[itemCount][];
    itemTypes = new int[itemCount];
    originX = x;
    originY = y;
    width = w;
    height = h;
    mode = MODE_LIST;
    alignMode = align;
    // Runs after origin and size are stored, because it pushes originY below the header and clamps
    // width and height to the screen.
    setIconAndTextId(icon, titleId);
    // Restarts the header animation for a title of more than two lines.
    startTime = 0;
    GameStore.redrawNeeded = true;
  }

  /**
   * Same as showList, but the title is given as literal text instead of a resource id.
   */
  public static void showListText(int itemCount, Image icon, String text, int align, int x, int y, int w, int h, String title) {
    Dialog.itemCount = 0;
    reset();
    itemIcons = new Image[itemCount];
    itemLines = new String[itemCount][];
    itemTypes = new int[itemCount];
    originX = x;
    originY = y;
    width = w;
    height = h;
    mode = MODE_LIST;
    alignMode = align;
    setIconAndText(icon, text);
    startTime = 0;
    GameStore.redrawNeeded = true;
  }

  public static void showIconMessage(Image icon, int titleId, int align, int x, int y, int w, int h, String text) {
    reset();
    mode = MODE_MESSAGE;
    originX = x;
    originY = y;
    width = w;
    height = h;
    alpha = 255;
    alignMode = align;
    setIconAndTextId(icon, titleId);
    // Computed after the title is set, so it uses the clamped width; for example a width of 240
    // gives 208 pixels of text.
    textWidth = width - DEFAULT_MARGIN * 4;
    GameStore.redrawNeeded = true;
  }

  /**
   * Last box shown while GameStore's state was 1, recorded with its unclamped arguments; dirty
   * stays true until reset runs in that state.
   */
  public static int savedX;
  public static int savedY;
  public static int savedWidth;
  public static int savedHeight;
  public static int savedAlpha;
  public static int savedAlign;
  public static int[] savedColors;

  public static int savedScroll;

  public static boolean dirty;

  /**
   * Opens a titleless text box; call setMessage next to give it text.
   */
  public static void showBox(int x, int y, int w, int h, int a, int align, int[] colors) {
    reset();
    mode = MODE_BOX;
    alpha = a;
    alignMode = align;
    originX = x;
    originY = y;
    width = w;
    // Keeps the box on screen: with x 200, w 100 and a 240-pixel screen, width becomes 40.
    width = Math.min(width, GameMIDlet.screenWidth - originX);
    height = h;
    height = Math.min(height, GameMIDlet.screenHeight - originY);
    textWidth = width - DEFAULT_MARGIN * 2;

    // reset has set every override to -1, so null colors keep the palette; a non-null array needs
    // at least three entries.
    if (colors != null) {
      for (int i = 0; i < overrideColors.length; i++) {
        overrideColors[i] = colors[i];
      }
    }

    GameStore.redrawNeeded = true;

    if (GameStore.getState() == 1) {
      savedX = x;
      savedY = y;
      savedWidth = w;
      savedHeight = h;
      savedAlpha = a;
      savedAlign = align;
      savedColors = colors;
      savedScroll = 0;
      dirty = true;
    }
  }

  /**
   * Shows the in-game box that showBox and setMessage recorded, with its message; the caller
   * scrolls it to the recorded page.
   */
  public static void restore(int a, int align, String text, int x, int y, int w, int h) {
    // Runs through showBox, which records the arguments again while GameStore's state is 1.
    showBox(x, y, w, h, a, align, savedColors);
    setMessage(text);
  }

  /**
   * Leaves MODE_NONE, so the next paint draws nothing from this class.
   */
  public static void clear() {
    reset();
    GameStore.redrawNeeded = true;
  }

  /**
   * Ignored outside list mode. index must be below the capacity given when the list was opened.
   */
  public static void addItem(int index, Image icon, String text, int type) {
    if (mode == MODE_LIST) {
      if (icon != null) {
        maxIconHeight = Math.max(maxIconHeight, icon.getHeight());
        maxIconWidth = Math.max(maxIconWidth, icon.getWidth());
      }

      // The count grows by at most one per call, so items are added in index order from 0;
      // rewriting an existing index keeps the count.
      if (index + 1 > itemCount) {
        itemCount++;
      }

      itemIcons[index] = icon;
      // Each item is wrapped against the widest icon seen so far; items added before a wider icon
      // are not wrapped again. An item can span several lines.
      itemLines[index] = wrapFirstLine(text, width - DEFAULT_MARGIN * 2 - maxIconWidth, bodyFont);
      itemTypes[index] = type;
    }
  }

  public static String message;

  public static void setMessage(String text) {
    // Lines that fit between the arrows: with height 200 and a 20-pixel font, (200 - 36 - 16) / 20
    // = 7. A count of 0 makes every page one line long.
    int numLines = (height - CARET_HEIGHT * 2 - DEFAULT_MARGIN * 2) / bodyFont.getHeight();
    pages = wrapLines(text, numLines, textWidth, bodyFont);
    // One page sets atEnd at once so the end arrow shows; with more pages atEnd waits for scroll
    // to reach the last one.
    if (pages.length > 1) {
      paged = true;
      pageIndex = 0;
    } else {
      atEnd = true;
    }
    GameStore.redrawNeeded = true;

    if (GameStore.getState() == 1) {
      message = text;
    }
  }

  /**
   * Moves dir pages and clamps to the range: with 3 pages at index 2, scroll(1) stays on 2 and
   * atEnd stays true.
   */
  public static void scroll(int dir) {
    if (paged) {
      pageIndex += dir;
      pageIndex = Math.max(0, pageIndex);
      pageIndex = Math.min(pages.length - 1, pageIndex);
      atEnd = pageIndex == pages.length - 1;
    }
    if (GameStore.getState() == 1) {
      savedScroll = pageIndex;
    }

    GameStore.redrawNeeded = true;
    // List selection is always taken from GameStore.menuChoice, so lists are moved through this
    // method too.
    selectedIndex = GameStore.menuChoice;
  }

  public static boolean isAtEnd() {
    return atEnd;
  }

  private static boolean iconOnly;

  /**
   * Wraps the resource string as the title and sizes the header and the dialog area under it.
   */
  private static void setIconAndTextId(Image icon, int textId) {
    Dialog.iconOnly = false;
    Dialog.icon = icon;
    if (textId == ICON_ONLY) {
      lines = new String[] {""};
      Dialog.iconOnly = true;
    } else if (textId != NO_TEXT) {
      // Width for the title: the icon is drawn at x 1 and the text at x 26, so 25 pixels are kept
      // for it, or 8 without an icon.
      int lineWidth = GameMIDlet.screenWidth - 1;
      // leave room for the header icon
      if (icon != null) {
        lineWidth -= 25;
      } else {
        lineWidth -= TEXT_SPACING;
      }
      // Only the first page of the wrapped title is kept.
      lines = wrapFirstLine(ResourceArchive.getMappedString(textId), lineWidth, titleFont);
    }

    topOffset = 0;
    headerHeight = HEADER_HEIGHT;
    // Exactly two title lines double the header; more than two stay in one header height and are
    // animated by paintHeader.
    if (lines != null && lines.length == 2) {
      headerHeight *= 2;
    }
    if (icon != null) {
      // The icon is drawn one pixel down, so the header is at least two pixels taller than the
      // icon.
      headerHeight = Math.max(headerHeight, icon.getHeight() + 2);
    }
    // Pushes the dialog below the header: an originY of 10 with a 30-pixel header becomes 30.
    originY = Math.max(originY, topOffset + headerHeight);

    if (width == -1) {
      width = GameMIDlet.screenWidth;
    }
    width = Math.min(width, GameMIDlet.screenWidth - originX);
    if (height == -1) {
      height = GameMIDlet.screenHeight;
    }
    // Keeps bottomMargin free at the bottom: on a 320-pixel screen with originY 30 an unset height
    // becomes min(270, 320) = 270.
    height = Math.min(GameMIDlet.screenHeight - originY - bottomMargin, height);
    GameStore.redrawNeeded = true;
  }

  /**
   * Same as setIconAndTextId with literal text; null text keeps lines as they are, null after
   * reset.
   */
  private static void setIconAndText(Image icon, String text) {
    Dialog.iconOnly = false;
    Dialog.icon = icon;
    if (text != null) {
      int lineWidth = GameMIDlet.screenWidth - 1;
      // leave room for the header icon
      if (icon != null) {
        lineWidth -= 25;
      } else {
        lineWidth -= TEXT_SPACING;
      }
      lines = wrapFirstLine(text, lineWidth, titleFont);
    }

    topOffset = 0;
    headerHeight = HEADER_HEIGHT;
    if (lines != null && lines.length == 2) {
      headerHeight *= 2;
    }
    if (icon != null) {
      headerHeight = Math.max(headerHeight, icon.getHeight() + 2);
    }
    originY = Math.max(originY, topOffset + headerHeight);

    if (width == -1) {
      width = GameMIDlet.screenWidth;
    }
    width = Math.min(width, GameMIDlet.screenWidth - originX);
    if (height == -1) {
      height = GameMIDlet.screenHeight;
    }
    height = Math.min(GameMIDlet.screenHeight - originY - bottomMargin, height);
    GameStore.redrawNeeded = true;
  }

  /**
   * Returns to MODE_NONE with -1 geometry; palette, fonts, message and the saved box fields are
   * kept, and dirty is cleared only in GameStore state 1.
   */
  private static void reset() {
    mode = MODE_NONE;
    lines = null;
    atEnd = false;
    pageIndex = 0;
    itemCount = 0;
    selectedIndex = 0;
    icon = null;
    itemIcons = null;
    maxIconHeight = 0;
    maxIconWidth = 0;
    itemLines = null;
    itemTypes = null;
    pages = null;
    textWidth = -1;
    originX = -1;
    originY = -1;
    width = -1;
    height = -1;
    headerHeight = -1;
    topOffset = -1;
    alpha = -1;

    for (int i = 0; i < overrideColors.length; i++) {
      overrideColors[i] = -1;
    }

    paged = false;
    if (GameStore.getState() == 1) {
      dirty = false;
    }
  }

  /**
   * The header is painted every frame since its animated title changes over time; the items only
   * under the redraw flag.
   */
  private static void paintList(Graphics g) {
    paintHeader(g);

    if (GameStore.redrawNeeded) {
      int lineHeight = bodyFont.getHeight();
      // One row is as tall as the font or the tallest icon plus 2; each extra wrapped line adds
      // one font height.
      int itemHeight = Math.max(lineHeight, maxIconHeight + 2);

      g.setFont(bodyFont);

      int textX = originX + DEFAULT_MARGIN + TEXT_SPACING + maxIconWidth;
      if (GameStore.getFlag(FLAG_LAYOUT) == RTL) {
        textX = originX + width - DEFAULT_MARGIN - TEXT_SPACING - maxIconWidth;
      }

      int iconX = originX + DEFAULT_MARGIN;
      if (GameStore.getFlag(FLAG_LAYOUT) == RTL) {
        iconX = originX + width - DEFAULT_MARGIN;
      }

      // Center alignment anchors every line at the middle of the dialog with HCENTER.
      if (alignMode == ALIGN_CENTER) {
        textX = originX + (width >> 1);
      }

      int topY = originY + CARET_HEIGHT + DEFAULT_MARGIN;

      // space between the up and down arrows
      int maxHeight = height - (CARET_HEIGHT + DEFAULT_MARGIN) * 2;

      // Example: height 200 leaves 200 - 52 = 148 pixels; with 20-pixel rows 7 fit and 3 rows are
      // kept above the selection.
      int visibleItems = maxHeight / itemHeight;
      int requiredScroll = visibleItems - 1 >> 1;

      int iconOffset = (itemHeight - maxIconHeight) >> 1;
      int textOffset = (itemHeight - bodyFont.getHeight()) >> 1;
      int y = topY;

      // First pass: the selected item's top within the list and the total list height; without a
      // match selectedPosition stays one row.
      int selectedPosition = itemHeight;
      int totalHeight = 0;
      for (int i = 0; i < itemCount; i++) {
        String[] list = itemLines[i];

        if (i == selectedIndex) {
          selectedPosition = totalHeight;
        }

        totalHeight += itemHeight + lineHeight * (list.length - 1);
      }

      // keep the selected item near the middle of the visible area
      int scrollY = selectedPosition - (requiredScroll * itemHeight);
      int hiddenUp = 0;
      int hiddenDown = 0;

      // Scroll is clamped to the list: with ten 20-pixel rows and item 5 selected, 100 - 60 = 40,
      // within 0 and 200 - 140 = 60, so the list shifts up 40.
      y -= Math.max(0, Math.min(scrollY, totalHeight - (visibleItems * itemHeight)));

      for (int i = 0; i < itemCount; i++) {
        String[] list = itemLines[i];
        boolean selected = i == selectedIndex;

        // The highlight spans the first line, two margins and the widest icon; in RTL it is
        // anchored 4 pixels from the right edge, 3 pixels wider and 1 taller.
        if (selected) {
          g.setColor(palette[SELECTED_ITEM_BACKGROUND_INDEX]);
          if (GameStore.getFlag(FLAG_LAYOUT) == LTR) {
            g.fillRect(originX + DEFAULT_MARGIN, y + 1, bodyFont.stringWidth(itemLines[i][0]) + DEFAULT_MARGIN * 2
                + maxIconWidth, itemHeight + lineHeight * (list.length - 1));
          } else {
            int tw = bodyFont.stringWidth(itemLines[i][0]) + DEFAULT_MARGIN * 2 + maxIconWidth + 3;
            g.fillRect(originX + width - 4 - tw, y + 1, tw, itemHeight
                + lineHeight * (list.length - 1) + 1);
          }
        }

        // Super items keep their color even when selected; while GameMIDlet's gameState is 1 the
        // other colors become black and white.
        if (itemTypes[i] == ITEM_TYPE_SUPER) {
          g.setColor(palette[SUPER_HIGHLIGHT_COLOR_INDEX]);
        } else {
          g.setColor(palette[TEXT_COLOR_INDEX]);
          if (GameMIDlet.getInstance().gameState == 1) {
            g.setColor(0x000000);
          }

          if (selected) {
            g.setColor(palette[SELECTED_ITEM_TEXT_INDEX]);
            if (GameMIDlet.getInstance().gameState == 1) {
              g.setColor(0x00ffffff);
            }
          }
        }

        int alignFlags = Graphics.TOP | Graphics.HCENTER;
        if (alignMode == ALIGN_LEFT) {
          if (GameStore.getFlag(FLAG_LAYOUT) == LTR) {
            alignFlags = Graphics.TOP | Graphics.LEFT;
          } else {
            alignFlags = Graphics.TOP | Graphics.RIGHT;
          }
        }

        for (int j = 0; j < list.length; j++) {
          // Lines outside the band between the arrows are skipped and mark whether content is
          // hidden above or below the selection.
          if (y < topY || y + itemHeight > topY + maxHeight) {
            if (i < selectedIndex) {
              hiddenUp = 1;
            } else {
              hiddenDown = 1;
            }
          } else {
            // The icon sits beside the first line only, vertically centered in the row.
            if (itemIcons[i] != null && j == 0) {
              int cenOffset = 0;

              if (alignMode == ALIGN_CENTER) {
                // Shadows the width field inside this block.
                int width = 0;
                for (int k = 0; k < list.length; k++) {
                  width = Math.max(width, bodyFont.stringWidth(list[k]));
                }

                cenOffset = textX - (maxIconWidth + ICON_SPACING + (width >> 1));
              }

              if (GameStore.getFlag(FLAG_LAYOUT) == RTL) {
                g.drawImage(itemIcons[i], iconX - cenOffset, y + iconOffset + 1, Graphics.TOP
                    | Graphics.RIGHT);
              } else {
                g.drawImage(itemIcons[i], iconX + cenOffset, y + iconOffset + 1, Graphics.TOP
                    | Graphics.LEFT);
              }
            }

            g.drawString(list[j], textX, y + textOffset, alignFlags);
          }

          // Continuation lines add one font height and the row adds itemHeight, matching the
          // heights summed in the first pass.
          if (j < list.length - 1) {
            y += bodyFont.getHeight();
          }
        }

        y += itemHeight;
      }

      // The up arrow is the image's top frame; the down arrow is its second frame, drawn by
      // drawArrowAbove.
      if (hiddenUp != 0) {
        drawArrow(g, originX + (width / 2) - (CARET_HEIGHT >> 1), originY + DEFAULT_MARGIN, true);
      }

      if (hiddenDown != 0) {
        drawArrowAbove(g, originX + (width / 2) - (CARET_HEIGHT >> 1), originY + height - CARET_HEIGHT
            - DEFAULT_MARGIN, false);
      }
    }
  }

  private static void paintMessage(Graphics g) {
    paintHeader(g);

    if (GameStore.redrawNeeded) {
      paintPages(g, false);
    }
  }

  private static void paintBox(Graphics g) {
    if (GameStore.redrawNeeded) {
      int startX = originX;
      int startY = originY;
      int endX = startX + width;
      int endY = startY + height;

      g.setClip(startX, startY, endX, endY);

      // Override colors from showBox win over the palette.
      if (alpha != 0) {
        g.setColor(overrideColors[OVERRIDE_BACKGROUND] == -1 ? palette[BOX_BACKGROUND_INDEX] : overrideColors[OVERRIDE_BACKGROUND]);
        g.fillRect(originX, originY, width, height);

        g.setColor(overrideColors[OVERRIDE_BORDER] == -1 ? palette[BOX_BORDER_INDEX] : overrideColors[OVERRIDE_BORDER]);
        g.drawLine(startX, startY, endX, startY);
        g.drawLine(endX, startY, endX, endY);
        g.drawLine(startX, endY, endX, endY);
        g.drawLine(startX, startY, startX, endY);
      }

      paintPages(g, true);
    }
  }

  /**
   * Resets the clip to the whole screen before drawing the title bar.
   */
  private static void paintHeader(Graphics g) {
    g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    int textAlign = Graphics.TOP;
    int textX = DEFAULT_MARGIN + 1;
    if (GameStore.getFlag(FLAG_LAYOUT) == RTL) {
      textX = GameMIDlet.screenWidth - DEFAULT_MARGIN - 1;
    }

    g.setColor(palette[HEADER_BACKGROUND_INDEX]);
    if (iconOnly) {
      if (GameStore.redrawNeeded) {
        g.drawImage(icon, GameMIDlet.screenWidth >> 1, 1 + topOffset, Graphics.TOP | Graphics.HCENTER);
      }
    } else if (GameStore.redrawNeeded || lines != null && lines.length > 2) {
      g.fillRect(0, topOffset, GameMIDlet.screenWidth, headerHeight);
      if (icon != null) {
        if (GameStore.getFlag(FLAG_LAYOUT) == RTL) {
          g.drawImage(icon, GameMIDlet.screenWidth - 1, 1 + topOffset, Graphics.TOP | Graphics.RIGHT);
          textX = GameMIDlet.screenWidth - 26;
        } else {
          g.drawImage(icon, 1, 1 + topOffset, Graphics.TOP | Graphics.LEFT);
          textX = 26;
        }
      }
    }

    if (lines != null) {
      // Centers one line vertically; two lines take two font heights plus a 5-pixel gap, so a
      // 60-pixel header with a 20-pixel font gives (60 - 40 - 5) >> 1 = 7.
      int textY = topOffset + (headerHeight - titleFont.getHeight() >> 1);
      if (lines.length == 2) {
        textY = topOffset + (headerHeight - (titleFont.getHeight() << 1) - 5 >> 1);
      }

      g.setColor(palette[HEADER_TEXT_INDEX]);
      g.setFont(titleFont);

      if (GameStore.getFlag(FLAG_LAYOUT) == RTL) {
        textAlign |= Graphics.RIGHT;
      } else {
        textAlign |= Graphics.LEFT;
      }

      // Centering applies only without an icon, since the icon takes the left or right side.
      if (icon == null && alignMode == ALIGN_CENTER) {
        textX = GameMIDlet.screenWidth >> 1;
        textAlign = Graphics.TOP | Graphics.HCENTER;
      }

      // more than two lines: show one line at a time, scrolling up to the next
      if (lines.length > 2) {
        long now = System.currentTimeMillis();
        if (startTime == 0) {
          startTime = now;
        }

        int animationDuration = 1500;
        int animationCycle = (int) (now - startTime) % (animationDuration * lines.length
            + 500);

        int messageIndex = animationCycle / animationDuration;
        int animationStep = animationCycle % animationDuration;
        if (messageIndex < lines.length) {
          animationStep -= 1000;
        } else {
          messageIndex = -1;
        }

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Clips to the header so the sliding lines do not draw outside it; the previous clip is
        // restored afterwards.
        g.setClip(0, topOffset, GameMIDlet.screenWidth, headerHeight);

        String current = null;
        if (messageIndex >= 0) {
          current = lines[messageIndex];
        }

        if (animationStep < 0) {
          if (current != null) {
            g.drawString(current, textX, textY, textAlign);
          }
        } else {
          String next = null;
          if (messageIndex + 1 < lines.length) {
            next = lines[messageIndex + 1];
          }

          int offset = (headerHeight * animationStep) / 500;

          if (current != null) {
            g.drawString(current, textX, textY - offset, textAlign);
          }

          if (next != null) {
            g.drawString(next, textX, textY + headerHeight - offset, textAlign);
          }
        }

        g.setClip(cx, cy, cw, ch);
      } else if (lines.length == 2) {
        // One or two lines are static and drawn only when a redraw is needed.
        if (GameStore.redrawNeeded) {
          g.drawString(lines[0], textX, textY, textAlign);
          g.drawString(lines[1], textX, textY + titleFont.getHeight() + 5, textAlign);
        }
      } else if (GameStore.redrawNeeded) {
        g.drawString(lines[0], textX, textY, textAlign);
      }
    }
  }

  /**
   * Draws the current page below a caret-high gap; box only decides whether an end arrow is shown
   * at the last page.
   */
  private static void paintPages(Graphics g, boolean box) {
    int x = originX;
    int right = originX + width;
    int centerX = originX + width / 2;
    int y = originY;
    int bottom = originY + height;
    int textY = y + DEFAULT_MARGIN;
    int lineHeight = bodyFont.getHeight();
    int textX = x + DEFAULT_MARGIN;
    if (GameStore.getFlag(FLAG_LAYOUT) == RTL) {
      textX = right - DEFAULT_MARGIN;
    }
    // Message text is indented one more margin than box text.
    if (mode == MODE_MESSAGE) {
      if (GameStore.getFlag(FLAG_LAYOUT) == LTR) {
        textX += DEFAULT_MARGIN;
      } else {
        textX -= DEFAULT_MARGIN;
      }
    }

    g.setColor(overrideColors[OVERRIDE_TEXT] == -1 ? palette[TEXT_COLOR_INDEX] : overrideColors[OVERRIDE_TEXT]);
    g.setFont(bodyFont);

    if (paged) {
      // The up arrow leaves its clip set; the setClip below replaces it.
      if (pageIndex > 0) {
        drawArrow(g, centerX - (CARET_HEIGHT >> 1), y + 2, false);
      }
    }

    textY += CARET_HEIGHT;

    g.setClip(x, y, right, bottom);
    for (int i = 0; i < pages[pageIndex].length; i++) {
      if (alignMode != ALIGN_CENTER) {
        if (GameStore.getFlag(FLAG_LAYOUT) == LTR) {
          g.drawString(pages[pageIndex][i], textX, textY, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawString(pages[pageIndex][i], textX, textY, Graphics.TOP | Graphics.RIGHT);
        }
      } else {
        g.drawString(pages[pageIndex][i], centerX, textY, Graphics.TOP | Graphics.HCENTER);
      }

      textY += lineHeight;
    }

    // At the end a box shows the third arrow frame and a message shows nothing; before the end a
    // paged text shows the second frame.
    if (atEnd) {
      if (box) {
        drawArrowAbove(g, centerX - (CARET_HEIGHT >> 1), bottom - CARET_HEIGHT - 1, true);
      }
    } else if (paged) {
      drawArrowAbove(g, centerX - (CARET_HEIGHT >> 1), bottom - CARET_HEIGHT - 1, false);
    }

    g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
  }

  /**
   * Shows the top frame of scrollIcon; with full false the clip stays on the arrow and the caller
   * must reset it.
   */
  private static void drawArrow(Graphics g, int x, int y, boolean full) {
    g.setClip(x, y, CARET_HEIGHT, CARET_HEIGHT);
    g.drawImage(scrollIcon, x, y, Graphics.TOP | Graphics.LEFT);

    if (full) {
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }
  }

  // The arrow image holds frames stacked vertically; the clip shows a single frame.
  private static void drawArrowAbove(Graphics g, int x, int y, boolean up) {
    // up true shifts the image two frames up to show the third frame, and false shifts it one
    // frame to show the second.
    if (up) {
      g.setClip(x, y, CARET_HEIGHT, CARET_HEIGHT);
      y -= CARET_HEIGHT << 1;
    } else {
      g.setClip(x, y, CARET_HEIGHT, CARET_HEIGHT);
      y -= CARET_HEIGHT;
    }

    g.drawImage(scrollIcon, x, y, Graphics.TOP | Graphics.LEFT);

    g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
  }

  /**
   * With lineTarget -1 only "\\p" ends a page, so text after the first "\\p" is dropped.
   */
  private static String[] wrapFirstLine(String message, int width, Font f) {
    return wrapLines(message, -1, width, f)[0];
  }

  // Splits the text into pages of lines that fit the width; "\\p" starts a new page,
  // and a page also ends after lineTarget lines unless lineTarget is -1.
  private static String[][] wrapLines(String message, int lineTarget, int width, Font f) {
    // message must not be null.
    int len = message.length();

    Vector wrapped = new Vector();
    Vector page = null;
    int textIndex = 0;
    int size = 0;
    int lineWidth = 0;
    int newline = 0;
    int pageBreak = 0;
    int next;
    String word = null;

    do {
      boolean endPage = false;
      boolean endLine = false;
      boolean overflow = false;

      if (page == null) {
        page = lineTarget != -1 ? new Vector(lineTarget) : new Vector();
        size = 0;
      }

      // The next newline and page break are searched for again only once the cursor has moved past
      // them.
      if (newline <= textIndex && (newline = message.indexOf('\n', textIndex)) == -1) {
        newline = len;
      }

      if (pageBreak <= textIndex && (pageBreak = message.indexOf("\\p", textIndex)) == -1) {
        pageBreak = len;
      }

      int end;
      // The nearer marker wins: "\\p" ends the line and the page and skips both characters, while
      // a newline ends only the line.
      if (pageBreak < newline) {
        end = pageBreak;
        next = pageBreak + "\\p".length();
        endPage = true;
        endLine = true;
      } else if (newline < pageBreak) {
        end = newline;
        next = newline + 1;
        endLine = true;
      } else {
        end = len;
        next = len;
      }

      // Greedy fit: move from space to space while the width stays below the limit. With a limit
      // of 100, words of 30 and spaces of 6, "aa bb" at 66 fits and "aa bb cc" at 102 does not, so
      // the line breaks after "bb".
      int breakStart = message.indexOf(' ', textIndex);
      if (breakStart == -1) {
        breakStart = len;
      }

      breakStart = Math.min(breakStart, end);
      int fit = -1;
      for (int testWidth = lineWidth + f.substringWidth(message, textIndex, breakStart - textIndex);
          testWidth < width && breakStart != -1;
          testWidth = lineWidth + f.substringWidth(message, textIndex, breakStart - textIndex)) {
        fit = breakStart;
        if (breakStart == end) {
          break;
        }

        if ((breakStart = message.indexOf(' ', breakStart + 1)) > end || breakStart == -1) {
          breakStart = end;
        }
      }

      // A break at a space before the marker also cancels the page break, since the marker has not
      // been reached yet.
      if (fit == -1) {
        overflow = true;
      } else if (fit < end) {
        end = fit;
        next = fit + 1;
        endLine = true;
        endPage = false;
      }

      int newWidth = lineWidth + f.substringWidth(message, textIndex, end - textIndex);
      word = message.substring(textIndex, end);

      // not even the first word fits: cut it by characters
      if (overflow) {
        // Adds one character at a time while the prefix is still narrower than width, and stops
        // before the first prefix that is too wide or at the end of the text.
        next = textIndex;
        while (true) {
          next++;
          String wordpart = message.substring(textIndex, next);
          if (f.stringWidth(wordpart) < width) {
            word = wordpart;
            if (next < len) {
              continue;
            }
          } else {
            next--;
          }

          endLine = true;
          break;
        }
      }

      lineWidth = newWidth;
      if (endLine) {
        page.addElement(word);
        word = null;
        size++;
        lineWidth = 0;

        // A page closes after lineTarget lines when a target is set.
        if (lineTarget != -1 && size >= lineTarget) {
          endPage = true;
        }
      }

      if (endPage) {
        wrapped.addElement(page);
        page = null;
      }

      textIndex = next;
    } while (next < len);

    // The last piece of text, which no newline or marker ends, is still pending in word and is
    // added here.
    if (page != null) {
      if (word != null) {
        page.addElement(word);
      }

      wrapped.addElement(page);
    }

    // Copies the Vector of Vectors into arrays for the callers.
    String[][] wrapped2 = new String[wrapped.size()][];
    for (int i = 0; i < wrapped.size(); i++) {
      Vector line2 = (Vector) wrapped.elementAt(i);
      int size2 = line2.size();
      wrapped2[i] = new String[size2];
      for (int j = 0; j < size2; j++) {
        wrapped2[i][j] = (String) line2.elementAt(j);
      }
    }

    return wrapped2;
  }

  /**
   * Joins the title lines with single spaces; needs a title, and an icon-only title gives its
   * single empty line.
   */
  public static String getText() {
    String text = "";
    for (int i = 0; i < lines.length; i++) {
      text = text + lines[i];

      if (i != lines.length - 1) {
        text = text + " ";
      }
    }

    return text;
  }
}
